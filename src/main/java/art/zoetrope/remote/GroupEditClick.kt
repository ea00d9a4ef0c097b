/*
 * Click handler that marks a group as being edited by its saved id and clears the collection's
 * error.
 */
package art.zoetrope.remote

import androidx.compose.runtime.MutableState

internal class GroupEditClick(
    private val group: GroupState,
    private val collection: CollectionStore,
    private val editingGroup: MutableState<String?>,
) : () -> Unit {
        override fun invoke() {
            editingGroup.value = group.saved.id
            collection.error = null
        }
    }
