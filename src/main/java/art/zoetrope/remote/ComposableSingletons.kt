package art.zoetrope.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed composable text contents for the buttons, fields and dialogs in the collection UI.
 */
@Suppress("ClassName")
object ComposableSingletonsCollectionUiKt {
    /**
     * The RowScope receiver fits this value to button content slots. Because it is stored once,
     * the same lambda instance is passed on every recomposition.
     */
    internal val `lambda-412601079`: @Composable RowScope.() -> Unit = { Text("Done") }

    internal val `lambda-2103701356`: @Composable RowScope.() -> Unit = { Text("Cancel") }

    internal val `lambda-1842532033`: @Composable () -> Unit = { Text("Group name") }

    internal val `lambda-1516011669`: @Composable RowScope.() -> Unit = { Text("Save Group") }

    internal val `lambda-1073701143`: @Composable RowScope.() -> Unit = { Text("Delete Group") }

    internal val `lambda-707710814`: @Composable RowScope.() -> Unit = { Text("Delete") }

    /**
     * This is a separate value from the "Cancel" above, so editing one text leaves the other
     * unchanged.
     */
    internal val `lambda-289822112`: @Composable RowScope.() -> Unit = { Text("Cancel") }

    /**
     * It has no RowScope receiver, so it cannot be used as button row content.
     */
    internal val `lambda-536306918`: @Composable () -> Unit = {
        Text("Only the group will be removed. All individual Zoetropes will remain saved.")
    }

    internal val `lambda-1149947696`: @Composable () -> Unit = { Text("Arrange Home") }

    internal val `lambda-829020766`: @Composable RowScope.() -> Unit = { Text("Done") }
}
