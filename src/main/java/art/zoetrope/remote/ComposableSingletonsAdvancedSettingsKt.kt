package art.zoetrope.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Every value here captures nothing, so each is built once and the same instance serves every
 * caller and recomposition. Anything that depends on parameters or state has to stay at the call
 * site.
 */
internal object ComposableSingletonsAdvancedSettingsKt {
    internal val `lambda$718809718`: @Composable () -> Unit = @Composable {
        // The icon has no visible label, so contentDescription is the only text accessibility
        // services can announce for it.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Settings categories"
        )
    }

    internal val `lambda$2037960349`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Reload settings"
        )
    }

    /**
     * The RowScope receiver suits slots that lay their children out in a row, such as Material 3
     * button content. The plain () -> Unit values suit slots without that receiver.
     */
    internal val `lambda$-1939942110`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Done")
    }

    internal val `lambda$-2102827807`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Check Operation")
    }

    internal val `lambda$-916365578`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "I Have Verified")
    }

    internal val `lambda$1687464070`: @Composable () -> Unit = @Composable {
        Text(text = "Administrator password")
    }

    internal val `lambda$1561198064`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Unlock Advanced Settings")
    }

    internal val `lambda$-1304197940`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Lock Advanced Settings")
    }

    internal val `lambda$-1889615428`: @Composable () -> Unit = @Composable {
        Text(text = "Discard unsaved changes?")
    }

    internal val `lambda$302898365`: @Composable () -> Unit = @Composable {
        Text(text = "Only submitted changes have been applied to the frame.")
    }

    internal val `lambda$-347334603`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Discard and Close")
    }

    internal val `lambda$-257274313`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Keep Editing")
    }

    internal val `lambda$1558047589`: @Composable () -> Unit = @Composable {
        Text(text = "Reload this page?")
    }

    internal val `lambda$-265139674`: @Composable () -> Unit = @Composable {
        Text(text = "Unsaved changes on this page will be discarded.")
    }

    internal val `lambda$1926203294`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Reload")
    }

    internal val `lambda$-1720171232`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    internal val `lambda$-859650812`: @Composable () -> Unit = @Composable {
        Text(text = "Have you checked the result?")
    }

    internal val `lambda$1612129221`: @Composable () -> Unit = @Composable {
        Text(text = "Check the settings on the frame before ending tracking. This will not resend or undo the operation.")
    }

    internal val `lambda$-491495107`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Result Verified")
    }

    internal val `lambda$157097663`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Keep Tracking")
    }

    internal val `lambda$339613043`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Confirm")
    }

    /**
     * The three "Cancel" values are separate instances, so editing one label leaves the other two
     * unchanged.
     */
    internal val `lambda$-1583637387`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    internal val `lambda$941858971`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    internal val `lambda$-1866046383`: @Composable () -> Unit = @Composable {
        Text(text = "Or enter a value")
    }
}
