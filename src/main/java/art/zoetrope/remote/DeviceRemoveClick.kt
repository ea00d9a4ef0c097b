/*
 * Click handler that removes the captured device from its store.
 */
package art.zoetrope.remote

internal class DeviceRemoveClick(
    private val store: DeviceStore,
    private val device: DeviceState,
) : () -> Unit {
        override fun invoke() {
            store.remove(device)
        }
    }
