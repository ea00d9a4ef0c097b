/*
 * Reads which play modes and Information playlists a device reports in its settings JSON, and
 * checks a play-mode request against them. supported and information read one snapshot, common and
 * commonInformation intersect their results across several, and unavailable uses both to return a
 * user-facing reason or null.
 */
package art.zoetrope.remote

/** Playlist modes and Information playlists a device reports. */
object PlaylistModes {
    data class InformationPlaylist(val id: String, val name: String) {
        /**
         * The two request entries that select this playlist in infos mode.
         */
        val fields: Map<String, String>
            get() = mapOf(
                "play_mode" to "infos",
                "information_playlist_id" to id,
            )
    }

    /**
     * This order fixes the order of every mode list returned below, and only these four keys can
     * be reported.
     */
    val choices = listOf(
        "current" to "Current",
        "favorites" to "Favorites",
        "random" to "Random",
        "infos" to "Information",
    )

    /** Firmware without `playback_modes` supports only the legacy modes. */
    fun supported(snapshot: Snapshot): List<String> {
        // A missing or non-array playback_modes gives the three legacy modes, never infos.
        val capabilities = snapshot.settings.optJSONArray("playback_modes")
            ?: return listOf("current", "favorites", "random")
        val names = (0 until capabilities.length()).map { capabilities.optString(it) }.toSet()
        // Unknown names are dropped: [random, infos, slideshow] gives [random, infos].
        return choices.map { it.first }.filter { it in names }
    }

    /** Modes supported by every snapshot. */
    fun common(snapshots: List<Snapshot>): List<String> {
        // Without this, all() on an empty list is true and every mode would pass.
        if (snapshots.isEmpty()) return emptyList()
        return choices.map { it.first }.filter { mode ->
            snapshots.all { mode in supported(it) }
        }
    }

    /** Ignores malformed entries and any id listed more than once. */
    fun information(snapshot: Snapshot): List<InformationPlaylist> {
        if ("infos" !in supported(snapshot)) return emptyList()
        val playlists = snapshot.settings.optJSONArray("information_playlists") ?: return emptyList()
        val parsed = (0 until playlists.length()).mapNotNull { index ->
            val playlist = playlists.optJSONObject(index) ?: return@mapNotNull null
            val id = playlist.optString("id")
            val name = playlist.optString("name").trim()
            // Only infos_default or list_ plus 32 lowercase hex digits pass; names must be 1 to 80
            // characters after trimming.
            if (!id.matches(Regex("infos_default|list_[0-9a-f]{32}")) ||
                name.isBlank() || name.length > 80
            ) return@mapNotNull null
            InformationPlaylist(id, name)
        }
        // Every copy of a repeated id is dropped: ids a, b, a give only b.
        return parsed.filter { playlist -> parsed.count { it.id == playlist.id } == 1 }
    }

    /** Playlists of the first snapshot whose name appears exactly once on every snapshot. */
    fun commonInformation(snapshots: List<Snapshot>): List<InformationPlaylist> {
        val first = snapshots.firstOrNull() ?: return emptyList()
        // Matching is by name, so ids may differ between snapshots; a name seen twice on any
        // snapshot, the first included, is excluded.
        return information(first).filter { playlist ->
            snapshots.all { target ->
                information(target).count { it.name == playlist.name } == 1
            }
        }
    }

    /** Returns why a play-mode change can't be sent, or null when it can. */
    fun unavailable(
        action: String,
        fields: Map<String, String>,
        snapshot: Snapshot,
    ): String? {
        // Other actions are never blocked here.
        if (action != "set_play_mode") return null
        if (fields["play_mode"] !in supported(snapshot)) {
            return "This playlist mode is not supported by this Zoetrope. Update its firmware and reconnect."
        }
        // Without a playlist id, a supported mode is enough.
        if (!fields.containsKey("information_playlist_id")) return null
        // A playlist id is accepted only together with infos.
        if (fields["play_mode"] != "infos") return playlistUnavailable()
        val playlists = information(snapshot)
        // An empty list and an unknown id produce the same message.
        return if (playlists.isEmpty()) playlistUnavailable()
        else if (playlists.any { it.id == fields["information_playlist_id"] }) null else {
            "This Information playlist is no longer available. Refresh and choose a playlist again."
        }
    }

    private fun playlistUnavailable() = "This Information playlist is no longer available. Refresh and choose a playlist again."
}
