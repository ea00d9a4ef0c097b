package art.zoetrope.remote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Draws one reorderable row: drag handle, name and type label, then up and down buttons.
 */
private class ReorderHomeItemContent(
    private val items: List<String>,
    private val order: List<String>,
    private val collection: CollectionStore,
    private val devices: List<DeviceState>,
    private val step: Float,
    private val latestOrder: State<List<String>>,
    private val dragging: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val key = items[index]
        // Position in the current order can differ from the item's index in items; indexOf gives
        // -1 if key is absent.
        val position = order.indexOf(key)
        // Keys are "group:<id>" or "device:<id>"; the label comes from whichever entry matches.
        val group = collection.groups.firstOrNull { "group:${it.saved.id}" == key }
        // A group name takes precedence; if neither a group nor a device matches, the name is
        // empty.
        val name = group?.saved?.name ?: devices.firstOrNull { "device:${it.saved.id}" == key }?.name.orEmpty()
        // Rebuilt whenever the key, step, order state or store changes, so drag handling never
        // uses stale inputs.
        val dragHandler = remember(key, step, latestOrder, collection) {
            ReorderDragHandler(key, dragging, step, collection, latestOrder)
        }
        // Any key without a matching group is labelled Zoetrope.
        val typeLabel = if (group == null) "Zoetrope" else "Group"
        Row(
            modifier = Modifier.fillMaxWidth().height(80.dp).testTag("order-$key"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(48.dp).pointerInput(key, step, dragHandler),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.DragHandle,
                    contentDescription = "Drag $name",
                    tint = if (reorderHomeDragging(dragging) == key) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(name)
                Text(typeLabel, style = MaterialTheme.typography.labelSmall)
            }
            // Keyed on position so the callback moves from the current index.
            val moveUp = remember(collection, key, position) { ReorderMoveUp(collection, key, position) }
            IconButton(onClick = moveUp, enabled = position > 0) { ReorderUpContent(name) }
            val moveDown = remember(collection, key, position) { ReorderMoveDown(collection, key, position) }
            // With three entries, lastIndex is 2, so only positions 0 and 1 can move down.
            IconButton(onClick = moveDown, enabled = position < order.lastIndex) { ReorderDownContent(name) }
        }
    }
}
