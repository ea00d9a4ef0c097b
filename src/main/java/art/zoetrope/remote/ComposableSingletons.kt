/*
 * Holds fixed Compose content lambdas, built once in two singleton objects, which screens pass
 * into button, text field, dialog and icon slots instead of writing the lambdas inline. Lambdas
 * typed RowScope.() -> Unit fit a Button's content parameter. Plain () -> Unit lambdas fit label,
 * title, text and icon slots. Each value is created once, when its object is first initialized, so
 * every caller receives the same lambda instance; nothing here holds state, and the order of use
 * doesn't matter.
 */
package art.zoetrope.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material.icons.filled.Workspaces
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Fixed composable text contents for the buttons, fields and dialogs in the collection UI.
 */
@Suppress("ClassName")
object ComposableSingletonsCollectionUiKt {
    /**
     * The RowScope receiver lets this be passed straight to a Button's content parameter, which
     * lays its content out in a Row.
     */
    internal val editorDoneButtonContent: @Composable RowScope.() -> Unit = { Text("Done") }

    internal val editorCancelButtonContent: @Composable RowScope.() -> Unit = { Text("Cancel") }

    /**
     * Has no receiver, matching the type a text field's label slot expects.
     */
    internal val groupNameLabel: @Composable () -> Unit = { Text("Group name") }

    internal val saveGroupButtonContent: @Composable RowScope.() -> Unit = { Text("Save Group") }

    internal val deleteGroupButtonContent: @Composable RowScope.() -> Unit = { Text("Delete Group") }

    internal val deleteButtonContent: @Composable RowScope.() -> Unit = { Text("Delete") }

    internal val cancelDeleteButtonContent: @Composable RowScope.() -> Unit = { Text("Cancel") }

    /**
     * The wording says deleting a group leaves every saved Zoetrope in place, so it has to stay in
     * line with what the delete action really removes.
     */
    internal val deleteGroupText: @Composable () -> Unit = {
        Text("Only the group will be removed. All individual Zoetropes will remain saved.")
    }

    internal val arrangeHomeTitle: @Composable () -> Unit = { Text("Arrange Home") }

    internal val arrangeDoneButtonContent: @Composable RowScope.() -> Unit = { Text("Done") }
}

// Static composable content used by the MainActivity screens.
internal object ComposableSingletons {
    /**
     * Icon-only content keeps a contentDescription, because no visible text names the action for
     * accessibility services.
     */
    val backToGalleryIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back to gallery"
        )
    }

    val addZoetropeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Add Zoetrope"
        )
    }

    val editGroupIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = "Edit Group"
        )
    }

    val connectionSettingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = "Connection settings"
        )
    }

    /**
     * contentDescription is null because the Text next to the icon already names the action, so a
     * description would be announced twice. The 8.dp Spacer puts a horizontal gap between the icon
     * and the label inside the Row.
     */
    val addZoetropeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text("Add Zoetrope")
    }

    val refreshNearbyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text("Refresh nearby")
    }

    /**
     * The icon is shrunk to 18.dp and followed by a narrower 6.dp gap, unlike the default-sized
     * icon and 8.dp gap in the add and refresh buttons.
     */
    val createGroupButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Workspaces,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text("Create Group")
    }

    /**
     * Uses the same 18.dp icon and 6.dp gap as createGroupButtonContent, so the two buttons match
     * when shown together.
     */
    val arrangeHomeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.SwapVert,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text("Arrange Home")
    }

    val websiteButtonContent: @Composable RowScope.() -> Unit = {
        Text("studio.example")
    }

    /**
     * The prompt says the token is removed along with the connection, so it must match what the
     * remove action deletes.
     */
    val removeConnectionText: @Composable () -> Unit = {
        Text("Remove this saved connection and its token from this Android device?")
    }

    val removeButtonContent: @Composable RowScope.() -> Unit = {
        Text("Remove")
    }

    val cancelRemoveButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val allowLocalNetworkButtonContent: @Composable RowScope.() -> Unit = {
        Text("Allow local network")
    }

    val shareOriginalButtonContent: @Composable RowScope.() -> Unit = {
        Text("Share original")
    }

    /**
     * This and remoteTokenLabel are label slots only; the values the user types are held by the
     * screens that use them.
     */
    val hostnameLabel: @Composable () -> Unit = {
        Text("Hostname or IP")
    }

    val remoteTokenLabel: @Composable () -> Unit = {
        Text("Remote token")
    }

    val connectButtonContent: @Composable RowScope.() -> Unit = {
        Text("Connect")
    }

    val cancelConnectButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
