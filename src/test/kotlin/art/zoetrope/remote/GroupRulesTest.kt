/*
 * Checks the rules that decide what a single frame or a group may send. It covers
 * DeviceState.canSend, GroupPolicy's availability, no-op and aggregation rules, PlaylistModes,
 * PromptSubmission and the refusals of a group send. Snapshots are built locally from JSON, and
 * each DeviceState gets its snapshot and online flag set directly. The last test saves a group in
 * a DeviceStore and expects refused sends to leave only a notice and no batch results.
 */
package art.zoetrope.remote

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupRulesTest {
    /**
     * The list holds a valid default playlist and a valid list_ playlist, plus one with an invalid
     * id and one with a blank name, which the Information rules are expected to drop.
     */
    private val playlists = """[{"id":"infos_default","name":"Today"},{"id":"list_${"b".repeat(32)}","name":"News"},{"id":"bad","name":"X"},{"id":"list_${"c".repeat(32)}","name":" "}]"""

    /**
     * By default the snapshot is a zoe frame that lists eight actions, with empty status and
     * settings and no people.
     */
    private fun snapshot(status: String = "{}", settings: String = "{}", actions: String = """["sleep_now","sleep_wake","ask_zoe","modify","favorite","lock_toggle","set_play_mode","redo"]""", profile: String = "zoe", people: String = "[]") =
        Snapshot(JSONObject("""{"api_version":1,"device":{"name":"F","profile":"$profile"},"status":$status,"settings":$settings,"actions":$actions,"people":$people}"""))

    private fun device(snapshot: Snapshot?, online: Boolean = true) =
        DeviceState(SavedDevice("f.local", profile = "zoe"), RemoteApi("f.local", "")).also { it.snapshot = snapshot; it.online = online }

    @Test fun canSendNeedsAnIdleOnlineFrameThatListsTheCommand() {
        assertTrue(device(snapshot()).canSend("sleep_now"))
        assertFalse(device(snapshot(), online = false).canSend("sleep_now"))
        assertFalse(device(snapshot()).canSend("create"))
        assertFalse(device(null).canSend("sleep_now"))
        val asleep = device(snapshot("""{"sleeping":true}"""))
        // A sleeping frame may be woken but not put to sleep again.
        assertTrue(asleep.canSend("sleep_wake"))
        assertFalse(asleep.canSend("sleep_now"))
        // The group has no snapshot of its own and is offline, so its answers come from its single
        // sleeping member.
        val group = device(null, online = false).apply { isGroup = true; members += device(snapshot("""{"sleeping":true}""")) }
        assertTrue(group.canSend("sleep_now"))
        assertFalse(group.canSend("modify"))
        group.members.single().busy = true
        // One busy member blocks the command for the whole group.
        assertFalse(group.canSend("sleep_now"))
    }

    @Test fun groupPolicyAvailableAndUnchanged() {
        assertEquals("Device type changed.", GroupPolicy.available("sleep_now", snapshot(profile = "ink"), "zoe"))
        // Each case is expected to give its own reason, and null means the command is available.
        assertEquals("Choose an explicit group action.", GroupPolicy.available("favorite", snapshot(), "zoe"))
        assertNull(GroupPolicy.available("group_favorite", snapshot("""{"current_media_basename":"a.jpg","paused":true}"""), "zoe"))
        assertEquals("Control not supported.", GroupPolicy.available("create", snapshot(), "zoe"))
        assertEquals("Zoetrope is sleeping.", GroupPolicy.available("modify", snapshot("""{"sleeping":true}"""), "zoe"))
        assertEquals("Current artwork is a video.", GroupPolicy.available("modify", snapshot("""{"current_media_basename":"a.mp4","current_media_type":"video"}"""), "zoe"))
        assertEquals("No Redo is available.", GroupPolicy.available("redo", snapshot(), "zoe"))
        assertEquals("Zoetrope is working.", GroupPolicy.available("sleep_now", snapshot("""{"busy":true}"""), "zoe"))
        // unchanged is true when the frame already shows the wanted state: locked for group_lock,
        // paused for slideshow_pause. group_unlock on a locked frame and ask_zoe are never
        // unchanged.
        assertTrue(GroupPolicy.unchanged("group_lock", snapshot("""{"locked":true}""")))
        assertFalse(GroupPolicy.unchanged("group_unlock", snapshot("""{"locked":true}""")))
        assertTrue(GroupPolicy.unchanged("slideshow_pause", snapshot("""{"playing":true,"paused":true}""")))
        assertFalse(GroupPolicy.unchanged("ask_zoe", snapshot()))
        assertEquals("lock_toggle", GroupPolicy.underlying("group_unlock"))
    }

    @Test fun groupPolicyPeopleConsensusAndAggregate() {
        // Only the people named on every member are kept, and a member with a null list leaves
        // none.
        assertEquals(listOf("Ada"), GroupPolicy.people(listOf(listOf("Grace", "Ada"), listOf("Ada"))))
        assertEquals(emptyList<String>(), GroupPolicy.people(listOf(listOf("Ada"), null)))
        assertEquals("Mixed", GroupPolicy.consensus(listOf("a", "b")))
        assertEquals("Unknown", GroupPolicy.consensus(emptyList()))
        val settings = """{"sound":"on","slideshow_interval_minutes":5,"playback_modes":["current","infos"],"information_playlists":$playlists}"""
        val members = listOf(
            device(snapshot("""{"locked":true,"playing":true}""", settings, people = """["Ada","Grace"]""")),
            device(snapshot("""{"locked":true}""", """{"sound":"off","playback_modes":["current"]}""", """["lock_toggle"]""", people = """["Ada"]""")),
            device(snapshot("""{"locked":false}""", settings, """["redo"]"""), online = false),
        )
        // Three members: two online and locked, with different sound and timer settings, and one
        // offline, unlocked member.
        val group = GroupPolicy.aggregate(SavedGroup("g", "G", "zoe", emptyList()), members)
        assertTrue(group.status.getBoolean("locked"))
        assertFalse(group.status.getBoolean("playing"))
        assertEquals("Mixed", group.settings.getString("sound"))
        assertTrue(group.settings.getBoolean("mixed_timer"))
        assertEquals(listOf("current"), PlaylistModes.supported(group))
        // favorite and lock_toggle from the member lists are expected to be absent, and the four
        // group_ controls are expected to be present.
        assertEquals(setOf("sleep_now", "sleep_wake", "ask_zoe", "modify", "set_play_mode", "redo", "group_lock", "group_unlock", "group_favorite", "group_unfavorite"), group.actions)
        assertEquals(emptyList<String>(), group.people)
    }

    @Test fun playlistModesSupportedCommonInformationAndUnavailable() {
        // When playback_modes is missing, the default is current, favorites and random.
        assertEquals(listOf("current", "favorites", "random"), PlaylistModes.supported(snapshot()))
        val infos = snapshot(settings = """{"playback_modes":["infos","current","warp"],"information_playlists":$playlists}""")
        // The unknown "warp" mode is dropped, and the result comes back in the order current,
        // infos.
        assertEquals(listOf("current", "infos"), PlaylistModes.supported(infos))
        assertEquals(listOf("current"), PlaylistModes.common(listOf(infos, snapshot())))
        assertEquals(emptyList<String>(), PlaylistModes.common(emptyList()))
        assertEquals(listOf("Today", "News"), PlaylistModes.information(infos).map { it.name })
        // Without infos among the supported modes, no Information playlists are offered.
        assertEquals(emptyList<PlaylistModes.InformationPlaylist>(), PlaylistModes.information(snapshot(settings = """{"information_playlists":$playlists}""")))
        // The fields of a listed playlist are accepted, while a mode the frame lacks, a playlist
        // id with the current mode, and an unknown list id are each refused.
        assertNull(PlaylistModes.unavailable("set_play_mode", PlaylistModes.information(infos)[1].fields, infos))
        assertTrue(PlaylistModes.unavailable("set_play_mode", mapOf("play_mode" to "random"), infos)!!.startsWith("This playlist mode is not supported"))
        assertTrue(PlaylistModes.unavailable("set_play_mode", mapOf("play_mode" to "current", "information_playlist_id" to "infos_default"), infos)!!.startsWith("This Information playlist"))
        assertTrue(PlaylistModes.unavailable("set_play_mode", mapOf("play_mode" to "infos", "information_playlist_id" to "list_${"d".repeat(32)}"), infos) != null)
        assertNull(PlaylistModes.unavailable("sleep_now", emptyMap(), snapshot()))
    }

    @Test fun promptSubmissionAppendsDictationAndBuildsMicrophoneRequests() {
        // Both parts are trimmed and joined with one space, and blank dictation leaves the prompt
        // as it was.
        assertEquals("hi there", PromptSubmission.dictated("hi  ", " there "))
        assertEquals("idea", PromptSubmission.dictated("", "idea"))
        assertEquals("keep", PromptSubmission.dictated("keep", "  "))
        assertEquals(mapOf("mic" to "on"), PromptSubmission.microphone("ask_zoe", "Ada"))
        // portrait adds an empty prompt_text and the person, while ask_zoe sends only the
        // microphone flag.
        assertEquals(mapOf("prompt_text" to "", "mic" to "on", "person_name" to "Ada"), PromptSubmission.microphone("portrait", "Ada"))
    }

    @Test fun collectionSendRefusesWhatAGroupCannotDo() {
        val store = DeviceStore(app)
        val members = listOf("a", "b").map { name ->
            DeviceState(SavedDevice("$name.local", profile = "zoe", cachedPeople = listOf("Ada")), RemoteApi("$name.local", "")).also { store.devices += it }
        }
        check(store.collection.save(null, "G", "zoe", members.map { it.saved.id }))
        val group = store.collection.groups.single()
        fun notice(action: String, fields: Map<String, String> = emptyMap()): String? {
            // The notice is cleared first, so that each call reports only its own refusal.
            group.device.notice = null
            store.collection.send(group, action, fields)
            return group.device.notice
        }
        assertEquals("Use an explicit group control. Frame microphones are individual only.", notice("ask_zoe", mapOf("mic" to "on")))
        assertEquals("Use an explicit group control. Frame microphones are individual only.", notice("lock_toggle"))
        assertEquals("This Information playlist is no longer available. Choose a playlist again.",
            notice("set_play_mode", mapOf("play_mode" to "infos", "information_playlist_id" to "infos_default")))
        assertEquals("Choose a person available on every member.", notice("portrait", mapOf("person_name" to "Grace")))
        // None of the refused sends may create batch results.
        assertTrue(group.device.batchResults.isEmpty())
    }
}
