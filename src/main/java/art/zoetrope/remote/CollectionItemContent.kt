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
    private val selectedGroup: MutableState<String?>,
    private val selected: MutableState<String?>,
    private val showDemo: MutableState<Boolean?>,
    private val tab: MutableIntState,
    private val editingGroup: MutableState<String?>,
    private val store: DeviceStore,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // Entries are keyed as "group:<id>" or "device:<id>"
        val entry = items[index] as String
        // The cast above throws ClassCastException for any entry that isn't a String.
        // Groups are matched first, so an entry is only looked up among devices when no
        // group id matches; the first matching group wins.
        val entryGroup = collection.groups.firstOrNull { group -> "group:${group.saved.id}" == entry }
        if (entryGroup != null) {
            val members = collection.members(entryGroup)
            // Rebuilt when a written state or the group changes, so the click always
            // targets the current group.
            val onSelect = remember(selectedGroup, entryGroup, selected, showDemo, tab) {
                {
                    // Selecting a group clears the device selection, hides the demo and
                    // returns to tab 0.
                    selectedGroup.value = entryGroup.saved.id
                    selected.value = null
                    showDemo.value = false
                    tab.intValue = 0
                }
            }
            // Keyed on the collection too, because the click clears its error.
            val onEdit = remember(editingGroup, entryGroup, collection) {
                GroupEditClick(entryGroup, collection, editingGroup)
            }
            GroupCard(group = entryGroup, members = members, open = onSelect, edit = onEdit)
        } else {
            // An entry matching neither a group nor a device draws nothing.
            val entryDevice = store.devices.firstOrNull { device -> "device:${device.saved.id}" == entry } ?: return
            val onConnect = remember(selected, entryDevice, selectedGroup, tab) {
                DeviceSelectClick(entryDevice, selected, selectedGroup, tab)
            }
            val onRemove = remember(store, entryDevice) { DeviceRemoveClick(store, entryDevice) }
            GalleryCard(entryDevice, false, onConnect, onRemove)
        }
    }
}
