/*
 * Turns one raw JSON object with device, status, settings and actions sections into ready-to-use
 * fields, all computed eagerly when a Snapshot is built. Missing required sections or keys throw
 * JSONException at construction. validate then compares the result with a SavedDevice and throws
 * IllegalArgumentException on a mismatch. Media carries the picture or video the screen currently
 * shows.
 */
package art.zoetrope.remote

import org.json.JSONObject

data class Snapshot(val raw: JSONObject) {
    /**
     * getJSONObject throws when device, status or settings is absent, so building a Snapshot fails
     * on incomplete input.
     */
    val device: JSONObject = raw.getJSONObject("device")
    val status: JSONObject = raw.getJSONObject("status")
    val settings: JSONObject = raw.getJSONObject("settings")
    val mediaInfo: JSONObject = status.optJSONObject("media_info") ?: JSONObject()
    val name: String = device.getString("name")
    val profile: String = device.getString("profile")
    val serial: String = device.optString("serial")
    val actions: Set<String> = raw.getJSONArray("actions").let { array ->
        (0 until array.length()).map(array::getString).toSet()
    }
    val people: List<String> = raw.optJSONArray("people")?.let { array ->
        (0 until array.length()).map(array::getString)
    } ?: emptyList()
    val basename: String = status.optString("current_media_basename")
    val video: Boolean = status.optString("current_media_type") == "video"
    val sleeping: Boolean = status.optBoolean("sleeping")
    /**
     * A paused item counts as not playing even when the playing flag is set.
     */
    val playing: Boolean = status.optBoolean("playing") && !status.optBoolean("paused")
    val canEdit: Boolean = basename.isNotEmpty() && !sleeping && !playing
    /**
     * Joins basename, revision and media type, e.g. beach.mp4, revision 3 and video give
     * beach.mp4:3:true. A missing revision leaves the middle empty.
     */
    val mediaKey: String = "$basename:${mediaInfo.optString("revision")}:$video"
    val screenTitle: String? = run {
        val screen = status.optString("display_screen")
        // Checks run top-down, so sleeping wins over every screen. Null means no titled screen is
        // up.
        when {
            sleeping -> "Sleeping"
            status.optBoolean("description_visible") -> "File info Screen"
            screen in setOf("welcome", "menu") || basename == "menu" -> "Welcome Screen"
            screen in setOf("info", "infos") -> "Info Screen"
            screen == "help" -> "Help Screen"
            screen == "setup" -> "Setup Screen"
            screen in setOf("file", "file_info") -> "File info Screen"
            screen == "download" -> "Download Screen"
            else -> null
        }
    }
    /**
     * Media counts as shown only with no titled screen and a real basename, not the menu or sleep
     * markers.
     */
    val showsMedia: Boolean =
        screenTitle == null && basename.isNotBlank() && basename !in setOf("menu", "sleep")
    /**
     * The current picture or video while the screen shows one; its title is the one the frame
     * reports, else the basename without its extension.
     */
    val media: Media? = if (showsMedia) {
        Media(basename, video, mediaInfo.optString("title").ifBlank { basename.substringBeforeLast('.') })
    } else null
    val badges: String = buildList {
        // Locked and Working are added independently, while sleeping, paused and playing exclude
        // each other in that order. For example, locked, paused and busy give Locked · Paused ·
        // Working, and no flags give Ready.
        if (status.optBoolean("locked")) add("Locked")
        if (sleeping) add("Sleeping")
        else if (status.optBoolean("paused")) add("Paused")
        else if (playing) add("Playing")
        if (status.optBoolean("busy")) add("Working")
    }.joinToString(" · ").ifEmpty { "Ready" }

    /**
     * Throws IllegalArgumentException at the first failed check: api_version must be 1 and the
     * profile zoe or ink.
     */
    fun validate(saved: SavedDevice) {
        require(raw.optInt("api_version") == 1 && profile in setOf("zoe", "ink")) {
            "Unsupported Zoetrope response."
        }
        // An empty saved serial or profile is still unknown and accepts whatever answered.
        require(saved.serial.isEmpty() || saved.serial == serial) {
            "A different Zoetrope answered at this address. No command was sent."
        }
        require(saved.profile.isEmpty() || saved.profile == profile) {
            "A different Zoetrope profile answered."
        }
    }
}

data class Media(val basename: String, val video: Boolean, val displayTitle: String)
