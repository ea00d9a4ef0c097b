package art.zoetrope.remote

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class DeviceSelectClick(
    private val device: DeviceState,
    private val selectedDelegate: MutableState<String?>,
    private val selectedGroupDelegate: MutableState<String?>,
    private val tabDelegate: MutableIntState,
) : () -> Unit {
        /**
         * Selecting a device clears any selected group and returns to the first tab, index 0.
         */
        override fun invoke() {
            selectedDelegate.value = device.saved.host
            selectedGroupDelegate.value = null
            tabDelegate.intValue = 0
        }
    }
