package art.zoetrope.remote

import androidx.compose.runtime.MutableState

internal class GroupEditClick(
    private val savedGroup: GroupState,
    private val collection: CollectionStore,
    private val editingGroupDelegate: MutableState<String?>,
) : () -> Unit {
        /**
         * Opens this group for editing and drops any earlier collection error.
         */
        override fun invoke() {
            editingGroupDelegate.value = savedGroup.saved.id
            collection.error = null
        }
    }
