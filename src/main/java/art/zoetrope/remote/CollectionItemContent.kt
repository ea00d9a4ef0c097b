package art.zoetrope.remote

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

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
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
        override fun invoke(
            p1: LazyGridItemScope,
            p2: Int,
            p3: Composer,
            p4: Int
        ) {
            // p4 is the change bitmask; it is reassigned below, so the parameter is copied to a
            // local.
            var p4 = p4
            sourceInformation(p3, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
            // Mark scope and index as changed or unchanged unless the caller already did
            if (p4 and 0b0110 == 0) p4 = p4 or if (p3.changed(p1)) 0b0100 else 0b0010
            if (p4 and 0b00110000 == 0) p4 = p4 or if (p3.changed(p2)) 0b00100000 else 0b00010000

            // Runs the body when the change bits show a change; otherwise the composer skips to
            // the end of this group.
            if (p3.shouldExecute(p4 and 0b1001_0011 != 0b1001_0010, p4 and 0b0001)) {
                if (isTraceInProgress()) traceEventStart(-1117249557, p4, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)")

                // Entries are keyed as "group:<id>" or "device:<id>"
                val entry = items[p2] as String
                // The cast above throws ClassCastException for any entry that isn't a String.
                p3.startReplaceGroup(417041546)
                sourceInformation(p3, "CN(entry):MainActivity.kt#hys45v")
                // Groups are matched first, so an entry is only looked up among devices when no
                // group id matches; the first matching group wins.
                val entryGroup = collection.groups.firstOrNull { g -> "group:${g.saved.id}" == entry }
                if (entryGroup != null) {
                    p3.startReplaceGroup(13456597)
                    sourceInformation(p3, "197@12426L83,198@12550L63,196@12333L281")

                    val member = collection.members(entryGroup)
                    sourceInformationMarkerStart(p3, 13459375, "CC(remember):MainActivity.kt#9igjgp")
                    // Rebuilt when a written delegate or the group changes, so the click always
                    // targets the current group.
                    val tmp0_onSelect = p3.cache(
                        p3.changed(selectedGroupDelegate) or p3.changedInstance(entryGroup) or
                            p3.changed(selectedDelegate) or p3.changed(showDemoDelegate) or p3.changed(tabDelegate)
                    ) {
                        {
                            // Selecting a group clears the device selection, hides the demo and
                            // returns to tab 0.
                            selectedGroupDelegate.value = entryGroup.saved.id
                            selectedDelegate.value = null
                            showDemoDelegate.value = false
                            tabDelegate.value = 0
                        }

                    }
                    sourceInformationMarkerEnd(p3)
                    sourceInformationMarkerStart(p3, 13463323, "CC(remember):MainActivity.kt#9igjgp")
                    // Keyed on the collection too, because the click clears its error.
                    val tmp1_onEdit = p3.cache(
                        p3.changed(editingGroupDelegate) or p3.changedInstance(entryGroup) or p3.changedInstance(collection)
                    ) {
                        GroupEditClick(entryGroup, collection, editingGroupDelegate)
                    }
                    sourceInformationMarkerEnd(p3)
                    GroupCard(
                        group = entryGroup,
                        members = member,
                        onSelect = tmp0_onSelect,
                        onEdit = tmp1_onEdit,
                        p3,
                        GroupState.`$stable`
                    )
                    p3.endReplaceGroup()
                } else {
                    p3.startReplaceGroup(417521084)
                    sourceInformation(p3, "")
                    val entryDevice = store.devices.firstOrNull { device -> "device:${device.saved.id}" == entry }
                    if (entryDevice != null) {
                        p3.startReplaceGroup(417521084)
                        sourceInformation(p3, "*200@12786L58,200@12857L19,200@12748L129")
                        sourceInformationMarkerStart(p3, -721206468, "CC(remember):MainActivity.kt#9igjgp")
                        val tmp0_onConnect = p3.cache(
                            p3.changed(selectedDelegate) or p3.changedInstance(entryDevice) or
                                p3.changed(selectedGroupDelegate) or p3.changed(tabDelegate)
                        ) {
                            DeviceSelectClick(entryDevice, selectedDelegate, selectedGroupDelegate, tabDelegate)
                        }
                        sourceInformationMarkerEnd(p3)
                        sourceInformationMarkerStart(p3, -721204235, "CC(remember):MainActivity.kt#9igjgp")
                        val tmp1_onRemove = p3.cache(p3.changedInstance(store) or p3.changedInstance(entryDevice)) {
                            DeviceRemoveClick(store, entryDevice)
                        }
                        sourceInformationMarkerEnd(p3)
                        GalleryCard(
                            entryDevice,
                            false,
                            tmp0_onConnect,
                            tmp1_onRemove,
                            p3,
                            DeviceState.`$stable` or 0b0011_0000,
                            0
                        )
                        p3.endReplaceGroup()
                    } else {
                        // An entry matching neither a group nor a device draws nothing, but still
                        // opens and ends a group so starts and ends stay paired.
                        p3.startReplaceGroup(417521083)
                        p3.endReplaceGroup()
                    }
                    p3.endReplaceGroup()
                }
                // Ends this entry's group; every path keeps starts and ends paired.
                p3.endReplaceGroup()
                if (isTraceInProgress()) traceEventEnd()
            } else p3.skipToGroupEnd()
        }
    }
