/*
 * Holds fixed Compose content lambdas for the voice controls. There are button rows made of an
 * icon, a spacer and a label, plus plain text labels and a hint. Keeping each one as a property of
 * an object means every caller shares a single lambda instance.
 */
package art.zoetrope.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Fixed content for the voice control buttons and hint text.
internal object ComposableSingletonsVoiceControlsKt {
    /**
     * The icon has a null contentDescription because the "Dictate" label beside it already names
     * the button. The 8dp spacer separates the 20dp icon from that text.
     */
    internal val dictateButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.GraphicEq,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text("Dictate")
    }

    /**
     * Same icon, spacer and text layout as the dictate button, with a microphone icon.
     */
    internal val micButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Mic,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text("Zoetrope Mic")
    }

    /**
     * This is a plain composable and not a RowScope extension, so it can be placed outside a
     * button row.
     */
    internal val speakHintText: @Composable () -> Unit = {
        Text("Speak near your Zoetrope")
    }

    internal val startMicButtonContent: @Composable RowScope.() -> Unit = {
        Text("Start Zoetrope Microphone")
    }

    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
