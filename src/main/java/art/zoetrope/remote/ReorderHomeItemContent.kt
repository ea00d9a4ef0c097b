/*
 * Renders one row of the Home reorder list and wires up three ways of moving its entry. The row
 * resolves its key to a group or device name, then shows a drag handle and up and down buttons.
 * Each of these ends in collection.move with a target index. While a drag runs, the shared
 * dragging state holds this key so the handle is tinted, and it is cleared on end or cancel. The
 * buttons use the position captured during composition, but the drag handler reads latestOrder on
 * each event because a gesture spans recompositions.
 */
package art.zoetrope.remote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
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
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * The lazy list calls this with its item scope and an index, and the index is turned into a key
 * through items.
 */
internal class ReorderHomeItemContent(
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
        // Position is taken from order rather than items, so the button targets and their enabled
        // state follow the current ordering.
        val position = order.indexOf(key)
        // Keys are "group:<id>" or "device:<id>"; the label comes from whichever entry matches.
        val group = collection.groups.firstOrNull { "group:${it.saved.id}" == key }
        // A matching group wins; otherwise a matching device supplies the name, and if neither
        // matches the name is empty.
        val name = group?.saved?.name ?: devices.firstOrNull { "device:${it.saved.id}" == key }?.name.orEmpty()
        // The remember keys are the inputs the handler captures, so any change to them builds a
        // new handler.
        val dragHandler = remember(key, step, latestOrder, collection) {
            ReorderDragHandler(key, dragging, step, collection, latestOrder)
        }
        // Any key that matches no group gets the device label, including a key with no matching
        // device.
        val typeLabel = if (group == null) "Zoetrope" else "Group"
        Row(
            modifier = Modifier.fillMaxWidth().height(80.dp).testTag("order-$key"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // pointerInput restarts its gesture coroutine whenever key, step or the handler
            // instance changes.
            Box(
                modifier = Modifier.size(48.dp).pointerInput(key, step, dragHandler),
                contentAlignment = Alignment.Center,
            ) {
                // The handle uses the primary color only while this row's key is the one being
                // dragged.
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
            // The handler is remembered per position, so when a move recomposes the row at a new
            // position, a fresh handler captures that position.
            val moveUp = remember(collection, key, position) { ReorderMoveUp(collection, key, position) }
            IconButton(onClick = moveUp, enabled = position > 0) { ReorderUpContent(name) }
            val moveDown = remember(collection, key, position) { ReorderMoveDown(collection, key, position) }
            IconButton(onClick = moveDown, enabled = position < order.lastIndex) { ReorderDownContent(name) }
        }
    }
}

/**
 * A read made during composition subscribes the caller to later changes of the drag state.
 */
internal fun reorderHomeDragging(dragging: State<String?>) = dragging.value

/** Drags one Home entry by its handle; each whole row of movement moves it one place. */
private class ReorderDragHandler(
    private val key: String,
    private val dragging: MutableState<String?>,
    private val step: Float,
    private val collection: CollectionStore,
    private val latestOrder: State<List<String>>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Holds the vertical drag distance, in pixels, that has not yet been turned into moves.
        var offset = 0f
        // Start, cancel and end all reset offset, so leftover movement never carries over into the
        // next drag.
        detectDragGestures(onDragStart = { dragging.value = key; offset = 0f }, onDragCancel = { dragging.value = null; offset = 0f }, onDragEnd = { dragging.value = null; offset = 0f }) { change, amount ->
            change.consume(); offset += amount.y
            // The gesture outlives recompositions, so read the latest order
            val latest = latestOrder.value
            // Example: with step 80 and offset 130, 130/80 = 1.625 rounds to 2, so from source 3
            // the target is 5, clamped to the last index.
            val source = latest.indexOf(key); val target = (source + (offset / step).roundToInt()).coerceIn(0, latest.lastIndex)
            // Only the distance actually moved is subtracted. In the example offset becomes 130 -
            // 160 = -30, which keeps the handle in line with the finger.
            if (target != source) { collection.move(key, target); offset -= (target - source) * step }
        }
    }
}

/**
 * The button is enabled only when position > 0, so the target index is at least zero.
 */
private class ReorderMoveUp(private val collection: CollectionStore, private val key: String, private val position: Int) : () -> Unit {
    override fun invoke() = collection.move(key, position - 1)
}

/**
 * Down is enabled only below the last index, so position + 1
 * stays within the list.
 */
private class ReorderMoveDown(private val collection: CollectionStore, private val key: String, private val position: Int) : () -> Unit {
    override fun invoke() = collection.move(key, position + 1)
}

/**
 * The content description names the entry and the direction of the move.
 */
@Composable
private fun ReorderUpContent(name: String) = Icon(Icons.Default.ArrowUpward, "Move $name up")

@Composable
private fun ReorderDownContent(name: String) = Icon(Icons.Default.ArrowDownward, "Move $name down")
