/*
 * Composables for frame groups and the home list: a group card with member previews, a group
 * status block, a group detail page, a full-screen group editor and a dialog that reorders the
 * home list. Data flows one way. GroupContent copies the saved group and its members into the
 * group's aggregate DeviceState, and GroupStatus and DevicePage read from that state. The editor
 * and the reorder dialog change data only through CollectionStore and close through the callback
 * they are given. Whenever group.device.busy is true, the card's edit button and most editor
 * controls are disabled.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package art.zoetrope.remote

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.roundToInt

/**
 * The connected count comes from the members list passed in, not from group.device. For example,
 * profile "zoe" with 2 of 3 members online reads "ZOE group · 2/3 connected". Tapping the text row
 * calls open, and the test tag carries the saved group id so each card can be found on its own.
 */
@Composable
internal fun GroupCard(group: GroupState, members: List<DeviceState>, open: () -> Unit, edit: () -> Unit) {
    Card(modifier = Modifier.testTag("group-card-${group.saved.id}")) {
        MemberPreviews(members)
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = open).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(group.saved.name, style = MaterialTheme.typography.titleLarge, fontFamily = FontFamily.Serif)
                Text("${group.saved.profile.uppercase()} group · ${members.count { it.online }}/${members.size} connected", style = MaterialTheme.typography.bodySmall)
            }
            IconButton(onClick = edit, enabled = !group.device.busy) { Icon(Icons.Default.Edit, "Edit ${group.saved.name}") }
        }
    }
}

/**
 * sharedId holds the id of the member whose share dialog is open, and null means no dialog.
 * rememberSaveable keeps it across configuration changes. The member is looked up by id on every
 * composition, so the dialog disappears by itself if that member leaves the list.
 */
@Composable
internal fun MemberPreviews(members: List<DeviceState>) {
    var sharedId by rememberSaveable { mutableStateOf<String?>(null) }
    if (members.isEmpty()) Text("This group is empty. Edit it to add Zoetropes.", modifier = Modifier.padding(16.dp))
    else LazyRow(contentPadding = PaddingValues(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Items are keyed by saved id so item state follows its member when the list changes. The
        // empty onClick makes a plain tap do nothing, and only a long press opens the share
        // dialog.
        items(members, key = { it.saved.id }) { member ->
            Card(
                modifier = Modifier.width(172.dp).clip(RoundedCornerShape(16.dp))
                    .combinedClickable(onClick = {}, onLongClick = { sharedId = member.saved.id }),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
            ) {
                Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // media is null when the member has no snapshot yet.
                    MediaThumbnail(
                        media = member.snapshot?.media,
                        size = 152.dp,
                        round = true,
                        modifier = Modifier.semantics { contentDescription = "Preview from ${member.name}" }
                    )
                    Text(member.name, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The subtitle prefers the current media title. Without a snapshot or title,
                    // it falls back to the connection state.
                    Text(
                        member.snapshot?.media?.displayTitle ?: if (member.online) "Connected" else "Offline",
                        style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
    // Share dialog for the member picked by a long press
    members.firstOrNull { it.saved.id == sharedId }?.let { member ->
        AlertDialog(
            onDismissRequest = { sharedId = null }, confirmButton = { TextButton({ sharedId = null }) { Text("Close") } },
            title = { Text(member.name) },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    MediaPreview(member, false, true)
                    ShareButton(member, includeMedia = false)
                }
            }
        )
    }
}

/**
 * This reads the aggregate device that GroupContent fills in.
 */
@Composable
internal fun GroupStatus(device: DeviceState) {
    val online = device.members.filter { it.online }
    Text(
        "${online.size}/${device.members.size} connected · ${device.saved.profile.uppercase()} group",
        style = MaterialTheme.typography.labelLarge
    )
    Text(device.members.joinToString(" · ") { it.name }, style = MaterialTheme.typography.bodySmall)
    // Only online members that have a snapshot count toward the status line below. For example, 3
    // members with 2 online but only 1 snapshot give each consensus call a single label.
    val snapshots = online.mapNotNull { it.snapshot }
    // Each field maps every snapshot to one label, and GroupPolicy.consensus combines the list.
    // Two playing members pass ["Playing", "Playing"] for Playback.
    Text(
        "Playback: ${GroupPolicy.consensus(snapshots.map { if (it.playing) "Playing" else "Stopped / paused" })} · " +
            "Power: ${GroupPolicy.consensus(snapshots.map { if (it.sleeping) "Sleeping" else "Awake" })} · " +
            "Lock: ${GroupPolicy.consensus(snapshots.map { if (it.status.optBoolean("locked")) "Locked" else "Unlocked" })} · " +
            "Favorites: ${GroupPolicy.consensus(snapshots.map { if (it.status.optBoolean("current_media_is_favorite")) "Yes" else "No" })}",
        style = MaterialTheme.typography.bodySmall
    )
    Text(
        "Each command applies to eligible members. Offline frames are skipped; playback is not synchronized.",
        style = MaterialTheme.typography.bodySmall
    )
    // The results section appears only once batchResults has entries. It starts expanded, and
    // rememberSaveable keeps the toggle across configuration changes.
    if (device.batchResults.isNotEmpty()) {
        var expanded by rememberSaveable { mutableStateOf(true) }
        TextButton(onClick = { expanded = !expanded }) {
            Icon(if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null)
            // Only the exact states "Accepted" and "Skipped" are counted. A result in any other
            // state is still listed but falls in neither total. For example, states Accepted,
            // Accepted, Skipped show "2 accepted · 1 skipped".
            val accepted = device.batchResults.count { it.state == "Accepted" }
            val skipped = device.batchResults.count { it.state == "Skipped" }
            Text("Group Results · $accepted accepted · $skipped skipped")
        }
        if (expanded) device.batchResults.forEach { Text("${it.name} · ${it.state}\n${it.message}", style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * The tab index and its change callback are hoisted to the caller. onSend is forwarded to
 * DevicePage as onSelect, and the page is always laid out with wide = false.
 */
@Composable
internal fun GroupContent(
    group: GroupState,
    members: List<DeviceState>,
    tab: Int,
    onPhoto: () -> Unit = {},
    onTabChange: (Int) -> Unit = {},
    onSend: (String, Map<String, String>?) -> Unit
) {
    val device = group.device
    // Keep the group's aggregate device in step with the saved group and its members
    LaunchedEffect(group.saved, members.map { listOf(it.snapshot, it.online, it.busy, it.saved) }) {
        // Only name and profile are copied, and the other saved fields of the aggregate keep their
        // values.
        device.saved = device.saved.copy(name = group.saved.name, profile = group.saved.profile)
        // The members collection is cleared and refilled rather than replaced, so anyone holding
        // device.members sees the new contents in the same order as the members argument.
        device.members.clear(); device.members += members
        // The group counts as online if any member is online. With no members it is offline.
        device.online = members.any { it.online }
        device.snapshot = GroupPolicy.aggregate(group.saved, members)
    }
    DevicePage(
        state = device,
        selectedTab = tab,
        wide = false,
        onSelect = onSend,
        onTabChange = onTabChange,
        onPhoto = onPhoto
    )
}

@Composable
internal fun GroupEditor(collection: CollectionStore, devices: List<DeviceState>, existing: GroupState?, close: () -> Unit) {
    var name by rememberSaveable { mutableStateOf(existing?.saved?.name ?: "") }
    // A new group starts with the first profile that has at least two frames
    var profile by rememberSaveable {
        // groupBy keeps the order in which profiles first appear in devices. Say the devices are
        // zoe, ink, ink: "zoe" has one frame, so "ink" is chosen. If no profile has two frames,
        // the default is "zoe".
        mutableStateOf(
            existing?.saved?.profile
                ?: devices.groupBy { it.saved.profile }.entries.firstOrNull { it.key in setOf("zoe", "ink") && it.value.size >= 2 }?.key
                ?: "zoe"
        )
    }
    var selection by rememberSaveable { mutableStateOf(existing?.saved?.members ?: emptyList()) }
    var confirmDelete by rememberSaveable { mutableStateOf(false) }
    // Busy applies only to an existing group, so a new group is never busy.
    val busy = existing?.device?.busy == true
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(topBar = { TopAppBar(
                title = { Text(if (existing == null) "Create Group" else "Edit Group") },
                actions = { TextButton(onClick = close) { Text("Cancel") } }
            ) }) { padding ->
                Column(
                    modifier = Modifier.padding(padding).widthIn(max = 640.dp).fillMaxWidth()
                        .verticalScroll(rememberScrollState()).padding(20.dp).imePadding(),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Names are cut to 60 characters as they are typed.
                    OutlinedTextField(name, { name = it.take(60) }, label = { Text("Group name") }, singleLine = true, enabled = !busy, modifier = Modifier.fillMaxWidth())
                    // The profile can be chosen only when creating a group. Switching it clears
                    // the selection, because only frames of the chosen profile are listed.
                    if (existing == null) Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        listOf("zoe" to "Zoe", "ink" to "Ink / Paper").forEach { (value, label) ->
                            FilterChip(selected = profile == value, onClick = { profile = value; selection = emptyList() }, label = { Text(label) })
                        }
                    }
                    Text("Choose ${if (existing == null) "at least two" else "one or more"} compatible frames. A frame can belong to several groups and remains available individually.")
                    // Only devices whose profile matches are shown. The selection can still hold
                    // ids of an existing group's members that are no longer among the devices.
                    devices.filter { it.saved.profile == profile }.forEach { device ->
                        Surface(onClick = { if (!busy) selection = if (device.saved.id in selection) selection - device.saved.id else selection + device.saved.id }, modifier = Modifier.fillMaxWidth()) {
                            Row(modifier = Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                // The checkbox has no change handler of its own. The whole row
                                // toggles the id, and the row does nothing while busy.
                                Checkbox(device.saved.id in selection, null)
                                Column {
                                    Text(device.name)
                                    Text(if (device.online) "Connected" else "Offline", style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                    // The save call's outcome is read below, and any collection error is shown
                    // here while the editor stays open.
                    collection.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // The button's enabled rule counts only selected ids that match a listed
                    // device of the current profile. If you edit a group whose selection is [a, b]
                    // and b is gone, the count is 1, which still meets the minimum for editing.
                    // save still receives the whole selection. The dialog closes only when save
                    // returns true.
                    Button(
                        onClick = { if (collection.save(existing?.saved?.id, name, profile, selection)) close() },
                        enabled = !busy && name.isNotBlank() && selection.count { id -> devices.any { it.saved.id == id && it.saved.profile == profile } } >= if (existing == null) 2 else 1,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Save Changes") }
                    // Deleting is offered only for an existing group and asks for confirmation
                    // first.
                    if (existing != null) OutlinedButton({ confirmDelete = true }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Delete Group", color = MaterialTheme.colorScheme.error) }
                }
            }
        }
    }
    // The confirmation is composed outside the editor's Dialog, so it shows as its own dialog on
    // top. Confirming calls remove and then close, and it is disabled while busy.
    if (confirmDelete && existing != null) AlertDialog(
        onDismissRequest = { confirmDelete = false }, confirmButton = { TextButton({ collection.remove(existing); close() }, enabled = !busy) { Text("Delete") } },
        dismissButton = { TextButton({ confirmDelete = false }) { Text("Cancel") } }, title = { Text("Delete ${existing.saved.name}?") },
        text = { Text("You will delete the frame group but not its member Zoetropes.") })
}

/**
 * A full-screen dialog lists the home entries in collection.homeOrder. Each row's content gets the
 * collection, the devices, the row height, the live order state and the shared dragged-key state.
 */
@Composable
internal fun ReorderHome(collection: CollectionStore, devices: List<DeviceState>, close: () -> Unit) {
    val order = collection.homeOrder
    // The drag handler is created once per gesture, and this state lets it see order changes made
    // during the drag.
    val currentOrder = rememberUpdatedState(order)
    // The row height is turned into pixels for the current density, so 80dp is 160px at density
    // 2.0.
    val rowHeight = with(LocalDensity.current) { 80.dp.toPx() }
    // draggedKey uses plain remember, so it is not kept across configuration changes. The same
    // instance is shared by every row.
    val draggedKey = remember { mutableStateOf<String?>(null) }
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(topBar = { TopAppBar(
                title = { Column { Text("Reorder Home"); Text("Home only; does not modify any collection", style = MaterialTheme.typography.bodySmall) } },
                actions = { TextButton(onClick = close) { Text("Done") } }
            ) }) { padding ->
                Column(modifier = Modifier.padding(padding).fillMaxSize().padding(horizontal = 16.dp)) {
                    Text("Hold the handle and drag, or use the arrows. Changes are saved on this device.", modifier = Modifier.padding(vertical = 12.dp))
                    // Called directly: the Compose compiler gives ReorderHomeItemContent no generic
                    // function-type bridge.
                    val row = ReorderHomeItemContent(order, order, collection, devices, rowHeight, currentOrder, draggedKey)
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        // Each row is keyed by its entry in homeOrder, so entries must be unique
                        // because LazyColumn rejects duplicate keys. The row content is called
                        // with the item scope and the row index.
                        items(order.size, key = { order[it] }) { row(this, it) }
                    }
                }
            }
        }
    }
}
