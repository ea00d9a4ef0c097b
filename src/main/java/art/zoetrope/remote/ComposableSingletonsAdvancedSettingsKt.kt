/*
 * Supplies fixed icon and text composables for an advanced settings screen. Each one is built once
 * as a property of a singleton object, so callers pass the same lambda instance to a slot on every
 * recomposition. Properties typed () -> Unit fit plain slots such as icons, dialog titles, dialog
 * bodies and field labels, while those with a RowScope receiver fit button content slots. None
 * take parameters or read state, so each renders the same output wherever it is placed.
 */
package art.zoetrope.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAdvancedSettingsKt {
    /**
     * Accessibility services announce the content description for this back arrow. The icon comes
     * from the auto-mirrored set, so it flips direction in right-to-left layouts.
     */
    internal val backToCategoriesIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Settings categories"
        )
    }

    internal val reloadSettingsIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Reload settings"
        )
    }

    /**
     * The RowScope receiver matches the content parameter of Material3 buttons, so this can be
     * passed straight in as a button's content. It would not type-check in a plain () -> Unit
     * slot.
     */
    internal val doneButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Done")
    }

    internal val checkOperationButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Check Operation")
    }

    internal val haveVerifiedButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "I Have Verified")
    }

    internal val passwordLabel: @Composable () -> Unit = @Composable {
        Text(text = "Administrator password")
    }

    internal val unlockButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Unlock Advanced Settings")
    }

    internal val lockButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Lock Advanced Settings")
    }

    /**
     * Title and text pairs such as this one fit the () -> Unit title and text slots of
     * AlertDialog.
     */
    internal val discardChangesTitle: @Composable () -> Unit = @Composable {
        Text(text = "Discard unsaved changes?")
    }

    internal val discardChangesText: @Composable () -> Unit = @Composable {
        Text(text = "Only submitted changes have been applied to the frame.")
    }

    internal val discardAndCloseButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Discard and Close")
    }

    internal val keepEditingButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Keep Editing")
    }

    internal val reloadPageTitle: @Composable () -> Unit = @Composable {
        Text(text = "Reload this page?")
    }

    internal val reloadPageText: @Composable () -> Unit = @Composable {
        Text(text = "Unsaved changes on this page will be discarded.")
    }

    internal val reloadButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Reload")
    }

    internal val cancelReloadButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    internal val verifyResultTitle: @Composable () -> Unit = @Composable {
        Text(text = "Have you checked the result?")
    }

    internal val verifyResultText: @Composable () -> Unit = @Composable {
        Text(text = "Check the settings on the frame before ending tracking. This will not resend or undo the operation.")
    }

    internal val resultVerifiedButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Result Verified")
    }

    internal val keepTrackingButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Keep Tracking")
    }

    internal val confirmButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Confirm")
    }

    /**
     * The three Cancel properties render the same text but are separate values, so relabelling one
     * leaves the others unchanged.
     */
    internal val cancelActionButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    internal val cancelChoiceButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    /**
     * Its plain () -> Unit type fits a text field's label slot rather than a button's content.
     */
    internal val customValueLabel: @Composable () -> Unit = @Composable {
        Text(text = "Or enter a value")
    }
}
