package art.zoetrope.remote

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Draws one collection grid entry: a group entry as a GroupCard, a device entry as a GalleryCard.
 */
class CollectionItemContent(
    private val items: List<Any?>,
    private val collection: CollectionStore,
    private val selectedGroupDelegate: MutableState<String?>,
    private val selectedDelegate: MutableState<String?>,
    private val showDemoDelegate: MutableState<Boolean?>,
    private val tabDelegate: MutableIntState,
    private val editingGroupDelegate: MutableState<String?>,
    private val store: DeviceStore,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // Entries are keyed as "group:<id>" or "device:<id>"
        val entry = items[index] as String
        // The cast above throws ClassCastException for any entry that isn't a String.
        // Groups are matched first, so an entry is only looked up among devices when no
        // group id matches; the first matching group wins.
        val entryGroup = collection.groups.firstOrNull { g -> "group:${g.saved.id}" == entry }
        if (entryGroup != null) {
            val member = collection.members(entryGroup)
            // Rebuilt when a written delegate or the group changes, so the click always
            // targets the current group.
            val onSelect = remember(selectedGroupDelegate, entryGroup, selectedDelegate, showDemoDelegate, tabDelegate) {
                {
                    // Selecting a group clears the device selection, hides the demo and
                    // returns to tab 0.
                    selectedGroupDelegate.value = entryGroup.saved.id
                    selectedDelegate.value = null
                    showDemoDelegate.value = false
                    tabDelegate.value = 0
                }
            }
            // Keyed on the collection too, because the click clears its error.
            val onEdit = remember(editingGroupDelegate, entryGroup, collection) {
                GroupEditClick(entryGroup, collection, editingGroupDelegate)
            }
            GroupCard(group = entryGroup, members = member, open = onSelect, edit = onEdit)
        } else {
            // An entry matching neither a group nor a device draws nothing.
            val entryDevice = store.devices.firstOrNull { device -> "device:${device.saved.id}" == entry } ?: return
            val onConnect = remember(selectedDelegate, entryDevice, selectedGroupDelegate, tabDelegate) {
                DeviceSelectClick(entryDevice, selectedDelegate, selectedGroupDelegate, tabDelegate)
            }
            val onRemove = remember(store, entryDevice) { DeviceRemoveClick(store, entryDevice) }
            GalleryCard(entryDevice, false, onConnect, onRemove)
        }
    }
}
