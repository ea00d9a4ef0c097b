/*
 * Draws one nearby device as a full-width outlined button in a lazy grid, with the device's name
 * above its host, each cut to one line with an ellipsis. The grid passes an index, which is looked
 * up in the items list captured at construction. A tap writes the host into the shared
 * connectionHost state and asks the device store to add that host. The completion callback sets
 * the state back to null.
 */
package art.zoetrope.remote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class NearbyItemContent(
    private val items: List<Any?>,
    private val connectionHost: MutableState<String?>,
    private val store: DeviceStore,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // An item that is not a NearbyDevice throws ClassCastException, and an index outside the
        // list throws from the list lookup.
        val nearbyDevice = items[index] as NearbyDevice
        val host = nearbyDevice.host
        val name = nearbyDevice.name
        // Keyed on host by value, so a different host rebuilds the click even with the
        // same state and store.
        val onClick = remember(connectionHost, host, store) {
            {
                // Each tap calls store.add again with the same host, in the default token mode.
                // The connection dialog shows its progress and closes once it succeeds.
                connectionHost.value = host
                // connectionHost is set before the call, so it already holds the host when the add
                // starts. The trailing lambda clears it again whenever store.add invokes it.
                store.add(host, "", "") { connectionHost.value = null }
            }
        }
        // heightIn sets only a 56 dp minimum, so the button can grow taller for larger text but
        // never shrinks below that.
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
            shape = RoundedCornerShape(12.dp),
        ) {
            // Stacks the two lines from the top, left-aligned, with 2 dp between them.
            Column(
                verticalArrangement = Arrangement.spacedBy(space = 2.dp, alignment = Alignment.Top),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = name,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
                // The host is drawn in the theme's bodySmall style, while the name keeps the
                // default style.
                Text(
                    text = host,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
