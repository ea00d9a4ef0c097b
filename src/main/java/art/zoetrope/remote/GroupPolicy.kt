/*
 * Checks group definitions, decides per member whether a group action may run or is already done,
 * and merges member snapshots into one group snapshot. Explicit group actions such as group_lock
 * are mapped back by underlying to the toggle each member lists. The available and unchanged
 * checks read one member snapshot at a time. The aggregate function builds the JSON for a
 * synthetic Snapshot from the included members, reducing their differing values with consensus and
 * people.
 */
package art.zoetrope.remote

import org.json.JSONArray
import org.json.JSONObject

object GroupPolicy {
    /**
     * Fails through require with an IllegalArgumentException. The name must be 1 to 60 characters
     * after trimming. The profile must be "zoe" or "ink", and every selected device must share it.
     * count must equal the selection size, and at least two devices are needed when creating but
     * one suffices when editing.
     */
    fun validate(name: String, profile: String, selected: List<SavedDevice>, count: Int, creating: Boolean) {
        require(name.trim().length in 1..60) { "Enter a group name of up to 60 characters." }
        require(profile in setOf("zoe", "ink") && selected.size == count && selected.all { it.profile == profile } && selected.size >= if (creating) 2 else 1) {
            "Choose at least two Zoe frames or two Ink / Paper frames. Do not mix the two types."
        }
    }

    /**
     * For example "group_unlock" becomes "lock_toggle", while any other action passes through as
     * is.
     */
    fun underlying(action: String) = when (action) {
        "group_lock", "group_unlock" -> "lock_toggle"
        "group_favorite", "group_unfavorite" -> "favorite"
        else -> action
    }

    /**
     * Returns null when the action may run, else a message for the user; the checks run in order,
     * so the first failing reason is reported.
     */
    fun available(action: String, snapshot: Snapshot, profile: String): String? {
        if (snapshot.profile != profile) return "Device type changed."
        // Bare toggles are refused here so that only the explicit group_ forms reach members.
        if (action in setOf("lock_toggle", "favorite")) return "Choose an explicit group action."
        if (underlying(action) !in snapshot.actions) return "Control not supported."
        if (snapshot.status.optBoolean("busy")) return "Zoetrope is working."
        // While sleeping, only ask_zoe, sleep_wake and sleep_now pass.
        if (snapshot.sleeping && action !in setOf("ask_zoe", "sleep_wake", "sleep_now")) return "Zoetrope is sleeping."
        if ((action == "create" || action == "portrait" || action == "dream") && snapshot.playing) return "Pause this Zoetrope first."
        if ((action == "modify" || action == "animate" || action == "group_favorite" || action == "group_unfavorite" || action == "delete" || action == "show_description" || action == "exit_description" || action == "update_description") && !snapshot.canEdit) return "No editable media. Wake or pause this Zoetrope first."
        if ((action == "modify" || action == "animate") && snapshot.video) return "Current artwork is a video."
        if (action == "redo" && !snapshot.status.optBoolean("can_redo")) return "No Redo is available."
        return null
    }

    /**
     * True when the member already sits in the action's target state, for example group_lock on a
     * locked member; unlisted actions give false.
     */
    fun unchanged(action: String, snapshot: Snapshot) = when (action) {
        "group_lock" -> snapshot.status.optBoolean("locked")
        "group_unlock" -> !snapshot.status.optBoolean("locked")
        "group_favorite" -> snapshot.status.optBoolean("current_media_is_favorite")
        "group_unfavorite" -> !snapshot.status.optBoolean("current_media_is_favorite")
        "sleep_now" -> snapshot.sleeping
        "sleep_wake" -> !snapshot.sleeping
        "slideshow_start" -> snapshot.playing
        "slideshow_pause" -> !snapshot.playing
        else -> false
    }

    // A member without known people leaves no common people at all.
    fun people(lists: List<List<String>?>): List<String> =
        if (lists.isEmpty() || lists.any { it == null }) emptyList() else lists.first()!!.toSet().let { first -> lists.drop(1).fold(first) { common, list -> common intersect list!!.toSet() } }.sorted()

    /**
     * For example ["a","a"] gives "a", ["a","b"] gives "Mixed", and an empty list gives "Unknown".
     */
    fun consensus(values: List<String>) = if (values.isEmpty()) "Unknown" else if (values.distinct().size == 1) values.first() else "Mixed"

    fun aggregate(group: SavedGroup, members: List<DeviceState>): Snapshot {
        // The full list of snapshots is still used for actions and as the fallback when no member
        // is online.
        val all = members.mapNotNull(DeviceState::snapshot)
        val online = members.filter(DeviceState::online).mapNotNull(DeviceState::snapshot)
        // Online members decide the state; when none are online, all cached snapshots are used.
        val included = online.ifEmpty { all }
        val status = JSONObject().apply {
            // Each flag is true only when every included member has it, and false when nothing is
            // included.
            listOf("sleeping", "playing", "paused", "locked").forEach { key ->
                put(key, included.isNotEmpty() && included.all { it.status.optBoolean(key) })
            }
            // Redo is offered if any single member can redo.
            put("can_redo", included.any { it.status.optBoolean("can_redo") })
            put("current_media_basename", if (included.any(Snapshot::canEdit)) "group" else "")
            put("current_media_type", "group")
            put("playback_label", consensus(included.map { it.status.optString("playback_label") }))
            put("playback_mode", consensus(included.map { it.status.optString("playback_mode") }))
            // The group never invents a shared information playlist. A concrete
            // playlist is selected only when it is common to all loaded frames.
            val common = PlaylistModes.commonInformation(included).firstOrNull { candidate ->
                included.isEmpty() || included.all { snapshot ->
                    snapshot.status.optString("playback_mode") == "infos" &&
                        PlaylistModes.information(snapshot).any { it.id == snapshot.status.optString("information_playlist_id") && it.name == candidate.name }
                }
            }
            // Empty when no information playlist is common to all members and selected on each.
            put("information_playlist_id", common?.id.orEmpty())
        }
        val settings = JSONObject().apply {
            put("playback_modes", JSONArray(PlaylistModes.common(included)))
            put("information_playlists", JSONArray(PlaylistModes.commonInformation(included).map { JSONObject().put("id", it.id).put("name", it.name) }))
            listOf("sound", "voice", "animation", "theme").forEach { key ->
                put(key, consensus(included.map { it.settings.optString(key) }))
            }
            // Members without the setting count as one minute.
            val values = included.map { it.settings.optInt("slideshow_interval_minutes", 1) }.distinct()
            // For example [5,5] stores 5 with no mixed flag, while [5,10] stores 1 and sets
            // mixed_timer.
            put("slideshow_interval_minutes", values.singleOrNull() ?: 1)
            put("mixed_timer", values.size > 1)
        }
        // The union runs over all cached snapshots, so an action any member supports is listed.
        val actions = all.flatMap(Snapshot::actions).toMutableSet()
        // System toggles expand to the two explicit group routes.
        if (actions.remove("lock_toggle")) actions.addAll(listOf("group_lock", "group_unlock"))
        if (actions.remove("favorite")) actions.addAll(listOf("group_favorite", "group_unfavorite"))
        // Resolve the common People option from loaded snapshots plus the row cache.
        val perDevicePeople = members.map { it.snapshot?.people ?: it.saved.cachedPeople }
        val sharedPeople = people(perDevicePeople)
        // A member without a snapshot falls back to its saved cachedPeople, so an unloaded row can
        // still empty the shared list.
        val merged = JSONObject().put("api_version", 1).put("device", JSONObject().put("name", group.name).put("profile", group.profile)).put("status", status).put("settings", settings).put("people", JSONArray(sharedPeople)).put("actions", JSONArray(actions.toList()))
        return Snapshot(merged)
    }
}
