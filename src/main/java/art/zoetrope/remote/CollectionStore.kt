/*
 * Keeps user-defined groups of devices and one combined home ordering, and saves both as a single
 * JSON string in shared preferences. Members are stored as device ids and are matched against
 * store.devices on each read, so ids of missing devices are dropped silently. Every change (save,
 * remove, removeMember, move) ends in persist, which normalizes the order before writing it. send
 * checks a group action up front, adds a result row for each member and marks the group's device
 * busy. It then runs up to three member tasks at once, and each task claims its member, takes a
 * fresh snapshot, checks the connection again and either records a skip or sends the action.
 */
package art.zoetrope.remote

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

class CollectionStore(
    private val store: DeviceStore, context: Context, private val scope: CoroutineScope
) {
    /**
     * The "layout" key holds one object of the form {"groups": [...], "order": [...]}.
     */
    private val prefs = context.getSharedPreferences("home_collection", Context.MODE_PRIVATE)
    val groups = mutableStateListOf<GroupState>()
    /**
     * Entries use the keys built in homeOrder, "device:<id>" or "group:<id>". It is Compose state,
     * so a new assignment recomposes its readers.
     */
    private var order by mutableStateOf(emptyList<String>())
    var error by mutableStateOf<String?>(null)

    init {
        // If parsing fails, any groups already added stay loaded, order may stay empty and error
        // is set.
        runCatching {
            val value = JSONObject(prefs.getString("layout", "{}")!!)
            value.optJSONArray("groups")?.let { array ->
                for (index in 0 until array.length()) groups += GroupState(SavedGroup.parse(array.getJSONObject(index)))
            }
            order = value.optJSONArray("order")?.let { array -> List(array.length()) { array.getString(it) } }.orEmpty()
        }.onFailure { error = "Saved groups could not be read." }
    }

    /**
     * The result follows the saved member order and skips ids that have no device in
     * store.devices.
     */
    fun members(group: GroupState): List<DeviceState> = group.saved.members.mapNotNull { id ->
        store.devices.firstOrNull { it.saved.id == id }
    }

    /**
     * This is rebuilt on every read from the current devices and groups, so order can never be
     * used as it stands.
     */
    val homeOrder get() = HomeOrder.normalized(order,
        store.devices.map { "device:${it.saved.id}" } + groups.map { "group:${it.saved.id}" })
    /**
     * True only when "zoe" or "ink" has at least two devices. For example, two zoe and one ink
     * gives true, while one of each gives false.
     */
    val canCreate get() = store.devices.groupBy { it.saved.profile }
        .any { (profile, items) -> profile in setOf("zoe", "ink") && items.size >= 2 }

    /**
     * Returns true on success. Any IllegalArgumentException, including those thrown by require, is
     * stored in error and the method returns false. A null id creates a group with a fresh UUID.
     */
    fun save(id: String?, name: String, profile: String, ids: List<String>) = try {
        val existing = groups.firstOrNull { it.saved.id == id }
        // A non-null id whose group has been removed is rejected here, so no new group is created
        // in its place.
        require(id == null || existing != null) { "This group is no longer available." }
        require(existing?.device?.busy != true) { "Wait for the group action to finish." }
        // selected keeps the order of store.devices and drops unknown ids. validate also receives
        // the distinct requested count, so both sizes reach it.
        val selected = store.devices.filter { it.saved.id in ids }
        GroupPolicy.validate(name, profile, selected.map { it.saved },
            ids.distinct().size, creating = id == null)
        require(existing == null || existing.saved.profile == profile) {
            "The group device type cannot change."
        }
        val value = SavedGroup(id ?: UUID.randomUUID().toString(), name.trim(),
            profile, selected.map { it.saved.id })
        // An existing group keeps the same GroupState and device; only its saved value is
        // replaced.
        if (existing == null) groups += GroupState(value) else existing.saved = value
        error = null
        persist()
        true
    } catch (failure: IllegalArgumentException) {
        error = failure.message
        false
    }

    fun remove(group: GroupState) {
        // A busy group is left untouched. disposed is set first, so any later send on this group
        // returns early.
        if (group.device.busy) return
        group.device.disposed = true
        group.device.api.close()
        groups -= group
        persist()
    }

    fun removeMember(id: String) {
        // Removes the id from every group without validating again, so a group can end up with
        // fewer members.
        groups.forEach { group -> group.saved = group.saved.copy(
            members = group.saved.members - id) }
        persist()
    }

    fun move(id: String, target: Int) {
        // Works from the normalized homeOrder, so target is a position in the order that is shown.
        order = HomeOrder.moved(homeOrder, id, target)
        persist()
    }

    private fun persist() {
        // Writes the normalized order back first, so the stored order matches homeOrder. apply()
        // saves asynchronously.
        order = homeOrder
        prefs.edit().putString("layout", JSONObject()
            .put("groups", JSONArray(groups.map { it.saved.json() }))
            .put("order", JSONArray(order)).toString()).apply()
    }

    /**
     * On any early return, the reason is put in the group device's notice and no task is launched.
     */
    fun send(
        group: GroupState, action: String, fields: Map<String, String>
    ) {
        // The api and generation are taken at the start, so a reconnect during the batch can be
        // detected for each member.
        data class Target(val device: DeviceState, val api: RemoteApi, val generation: Int)

        val device = group.device
        if (device.busy || device.disposed) return
        if (fields["mic"] == "on" || action in setOf("lock_toggle", "favorite")) {
            device.notice = "Use an explicit group control. Frame microphones are individual only."
            return
        }
        val selected = members(group).toList()
        // The chosen id is turned into a name using the group snapshot or the aggregate. Each
        // member then looks that name up again: a group pick "News" goes out as that frame's own
        // id for "News", and a member with zero or two "News" entries is skipped.
        val requestsInformation =
            action == "set_play_mode" && fields.containsKey("information_playlist_id")
        val information = if (requestsInformation) {
            val basis = device.snapshot ?: GroupPolicy.aggregate(group.saved, selected)
            PlaylistModes.information(basis)
                .firstOrNull { it.id == fields["information_playlist_id"] }?.name
        } else null
        // An information pick is only valid together with play_mode "infos" and a name that could
        // be resolved.
        if (requestsInformation && (fields["play_mode"] != "infos" || information == null)) {
            device.notice =
                "This Information playlist is no longer available. Choose a playlist again."
            return
        }
        if (action == "portrait") {
            val people = selected.map { it.snapshot?.people ?: it.saved.cachedPeople }
            if (fields["person_name"] !in GroupPolicy.people(people)) {
                device.notice = "Choose a person available on every member."
                return
            }
        }
        // Only members that are online, not busy and not disposed become targets. The rest are
        // shown as Skipped and are never retried.
        val targets = selected.filter { member ->
            member.online && !member.busy && !member.disposed
        }.map { Target(it, it.api, it.generation) }
        // A new token is set for each batch, and old results are cleared so the rows show only
        // this run.
        val operationToken = UUID.randomUUID().toString()
        device.batchToken = operationToken
        device.batchResults.clear()
        // One row per selected member, in member order. Each task later replaces its own row by
        // id.
        device.batchResults += selected.map { member ->
            val queued = targets.any { it.device === member }
            GroupResult(member.saved.id, member.name,
                if (queued) "Waiting" else "Skipped", if (queued) "Waiting to send…" else
                    "Offline or busy when the action started. Nothing queued for later.")
        }
        // Set before launching, so a second send returns at the busy check until every task has
        // finished.
        device.busy = true
        device.notice = null
        scope.launch {
            // The finally below clears the group's busy flag even when a member fails or the scope
            // is cancelled.
            try {
                coroutineScope {
                    // At most three members are in flight at once.
                    val gate = Semaphore(3)
                    targets.map { (member, api, generation) ->
                        async {
                            gate.withPermit {
                                // claimed: this member was marked busy here; hasRemoteAttempt: the action itself was sent
                                var claimed = false
                                var hasRemoteAttempt = false
                                val result = try {
                                    // Checked again after waiting for a permit, because the member
                                    // may have changed state while this task was waiting.
                                    if (member.disposed || !member.online || member.busy || member.generation != generation || member.api !== api)
                                        throw IllegalStateException("Connection changed or frame is busy. Nothing sent.")
                                    member.busy = true
                                    claimed = true
                                    val snapshot = api.snapshot(member.saved)
                                    // Checked again after the snapshot call suspended, because the
                                    // member may have reconnected in the meantime.
                                    if (member.disposed || member.generation != generation ||
                                        member.api !== api
                                    )
                                        throw IllegalStateException("Connection changed. Nothing sent.")
                                    store.applySnapshot(member, snapshot)
                                    val actionFields = information?.let { name ->
                                        val matches = PlaylistModes.information(snapshot)
                                            .filter { it.name == name }
                                        if (matches.size != 1) throw IllegalStateException(
                                            "This Information playlist is no longer available on this frame. Nothing sent."
                                        )
                                        fields + ("information_playlist_id" to matches.single().id)
                                    } ?: fields
                                    // The skip checks run in order: availability, playlist mode,
                                    // person, then whether anything would change. The first result
                                    // that is not null wins, and the action is sent only when all
                                    // of them pass.
                                    GroupPolicy.available(
                                        action, snapshot, group.saved.profile
                                    )?.let { GroupResult(member.saved.id, member.name,
                                        "Skipped", it) }
                                        ?: PlaylistModes.unavailable(action, actionFields,
                                            snapshot)?.let { GroupResult(
                                                member.saved.id, member.name, "Skipped", it) }
                                    ?: if (
                                        action == "portrait" &&
                                            fields["person_name"] !in snapshot.people
                                    ) GroupResult(member.saved.id, member.name, "Skipped",
                                        "Person no longer available on this frame.") else
                                    if (
                                        GroupPolicy.unchanged(action, snapshot)
                                    ) GroupResult(member.saved.id, member.name, "Already set",
                                        "Already in the requested state. Nothing sent.") else {
                                            // Set before the call, so any exception from here on
                                            // is reported as Unconfirmed rather than Skipped.
                                            hasRemoteAttempt = true
                                            val outcome = api.action(
                                                GroupPolicy.underlying(action), actionFields)
                                            val message = outcome.optString("message",
                                                "Accepted. Check the frame for completion.")
                                            member.notice = message
                                            if (action == "ask_zoe" && outcome.optBoolean("ok")) {
                                                val identifier = outcome.optString("request_id")
                                                // Kept only when request_id is exactly 32 lowercase
                                                // hex characters; otherwise askId becomes null.
                                                member.askId =
                                                    identifier.takeIf { it.matches(Regex("[0-9a-f]{32}")) }
                                            }
                                            GroupResult(member.saved.id, member.name,
                                                if (outcome.optBoolean("ok", true)) "Accepted"
                                                else "Unconfirmed", message)
                                        }
                                } catch (failure: CancellationException) {
                                    // Rethrown so that cancelling the scope stops the batch
                                    // instead of being recorded as a skip.
                                    throw failure
                                } catch (failure: Exception) {
                                    if (hasRemoteAttempt) GroupResult(member.saved.id, member.name,
                                        "Unconfirmed", "Check this frame before trying again. No automatic retry.")
                                    else GroupResult(member.saved.id, member.name, "Skipped",
                                        failure.message ?: "Could not verify the frame. Nothing sent.")
                                } finally {
                                    // Released only when this task set busy, so a member claimed
                                    // by other code stays busy.
                                    if (claimed) member.busy = false
                                }
                                // If the row is no longer in the list, the result is dropped.
                                device.batchResults.indexOfFirst { it.id == member.saved.id }
                                    .takeIf { it >= 0 }?.let { device.batchResults[it] = result }
                                // Refreshed only when this task claimed the member and its
                                // connection is still the same one.
                                if (claimed && !member.disposed &&
                                    member.generation == generation
                                ) store.refresh(member)
                            }
                        }
                    }.awaitAll()
                }
            } finally { device.busy = false }
        }
    }

    /**
     * Marks every group device disposed and closes its api. Groups stay in the list and nothing is
     * saved.
     */
    fun close() = groups.forEach { group ->
        group.device.disposed = true
        group.device.api.close()
    }
}
