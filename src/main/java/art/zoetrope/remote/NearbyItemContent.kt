package art.zoetrope.remote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Draws one nearby device as a full-width button; a tap makes its host the connection host and
 * adds it to the store.
 */
class NearbyItemContent(
    private val items: List<Any?>,
    private val connectionHostDelegate: MutableState<String?>,
    private val store: DeviceStore,
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
        override fun invoke(
            p1: LazyGridItemScope,
            p2: Int,
            p3: Composer,
            p4: Int
        ) {
            var p4 = p4
            sourceInformation(p3, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
            // Mark scope and index as changed or unchanged unless the caller already did
            if (p4 and 0b0110 == 0) p4 = p4 or if (p3.changed(p1)) 0b0100 else 0b0010
            if (p4 and 0b00110000 == 0) p4 = p4 or if (p3.changed(p2)) 0b00100000 else 0b00010000

            if (p3.shouldExecute(p4 and 0b1001_0011 != 0b1001_0010, p4 and 0b0001)) {
                if (isTraceInProgress()) traceEventStart(-1117249557, p4, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)")

                // Items here must be NearbyDevice; anything else fails the cast with
                // ClassCastException.
                val nearbyDevice = items[p2] as NearbyDevice
                p3.startReplaceGroup(-2011122751)
                sourceInformation(p3, "CN(nearbyDevice)*185@11449L55,186@11635L396,185@11424L607:MainActivity.kt#hys45v")
                // Read once here; the click and both labels capture these values.
                val host = nearbyDevice.host
                val name = nearbyDevice.name
                sourceInformationMarkerStart(p3, 1597697088, "CC(remember):MainActivity.kt#9igjgp")
                // Keyed on host by value, so a different host rebuilds the click even with the
                // same delegate and store.
                val tmp0_onClick = p3.cache(
                    p3.changed(connectionHostDelegate) or p3.changed(host) or p3.changedInstance(store)
                ) {
                    {
                        // Each tap calls store.add again with the same host.
                        connectionHostDelegate.value = host
                        store.add(host)
                    }

                }
                sourceInformationMarkerEnd(p3)

                OutlinedButton(
                    onClick = tmp0_onClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp),
                    shape = RoundedCornerShape(12.dp),
                    content = rememberComposableLambda(1344532855, true, {
                        // This p3 is the content lambda's own composer and shadows the outer one.
                        _: RowScope, p3: Composer, p9: Int ->
                        if (p3.shouldExecute(p9 and 0b1011 != 0b0010, p9 and 0b0001)) {
                            Column(
                                verticalArrangement = Arrangement.spacedBy(space = 2.dp, alignment = Alignment.Top),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // One line each, cut with an ellipsis, so a long name or host
                                // never wraps.
                                Text(
                                    text = name,
                                    overflow = TextOverflow.Ellipsis,
                                    softWrap = false,
                                    maxLines = 1,
                                )
                                Text(
                                    text = host,
                                    overflow = TextOverflow.Ellipsis,
                                    softWrap = false,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        } else p3.skipToGroupEnd()
                        // The lambda must return Unit after either branch.
                        Unit
                    }, p3, 54),
                    p3,
                    805306416,
                    500
                )
                // Closes the group started for this device.
                p3.endReplaceGroup()

                if (isTraceInProgress()) traceEventEnd()
            } else p3.skipToGroupEnd()
        }
    }
