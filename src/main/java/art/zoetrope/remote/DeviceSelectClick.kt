/*
 * Click handler that selects a device by its saved host, clears any group selection and switches
 * to the first tab.
 */
package art.zoetrope.remote

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class DeviceSelectClick(
    private val device: DeviceState,
    private val selected: MutableState<String?>,
    private val selectedGroup: MutableState<String?>,
    private val tab: MutableIntState,
) : () -> Unit {
        override fun invoke() {
            selected.value = device.saved.host
            // Group selection is cleared because a device and a group are never selected together.
            selectedGroup.value = null
            tab.intValue = 0
        }
    }
