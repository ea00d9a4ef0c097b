/*
 * Runs the device page of MainActivity under Robolectric against the stub frames: status and
 * preview, sleep, Ask Zoe, Information playlists and a group command. The freshApp rule resets the
 * frames and saves Loft at an address where nothing answers, before the activity starts. Each test
 * adds the frames it needs through the activity's DeviceStore and waits on state or text instead
 * of fixed delays.
 */
package art.zoetrope.remote

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DevicePageTest {
    /** "Loft" was saved before, at an address where no frame answers now. */
    @get:Rule(order = 0) val fresh = freshApp(SavedDevice(Frames.offline, "Loft", "ZL-1009", "zoe"))
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun pageShowsStatusAndPreview() {
        compose.store.connect(Frames.bureau)
        compose.openCard("Bureau")
        // Bureau starts out paused after Frames.reset.
        compose.onNodeWithTag("device-status").assertTextContains("Paused")
        // The preview loads after the page opens, so the test waits up to 10 s for its tag.
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasTestTag("media-preview")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun sleepingChangesTheFrame() {
        compose.store.connect(Frames.bureau)
        compose.openCard("Bureau")
        compose.onNodeWithTag("action-sleep_now").performScrollTo().performClick()
        // The test waits for the stored snapshot to report sleeping before it checks the status
        // text.
        compose.waitUntil(10_000) { compose.store.devices.first { it.saved.host == Frames.bureau }.snapshot?.sleeping == true }
        compose.onNodeWithTag("device-status").assertTextContains("Sleeping")
    }

    @Test fun askZoeIsSentAndTracked() {
        compose.store.connect(Frames.atelier, Frames.token)
        compose.openCard("Atelier")
        compose.onNodeWithText("Create").performClick()
        compose.onNodeWithTag("prompt-ask_zoe").performScrollTo().performTextInput("Paint the sea at dawn")
        compose.onNodeWithTag("send-ask_zoe").performScrollTo().performClick()
        compose.waitForText("Zoe is interpreting your request…")
    }

    @Test fun informationPlaylistIsSet() {
        val device = compose.store.connect(Frames.bureau)
        compose.openCard("Bureau")
        // A playlist's tag is "playlist-" followed by its id.
        compose.onNodeWithTag("playlist-list_${"a".repeat(32)}").performScrollTo().performClick()
        compose.waitForText("Playing Weather.")
        waitFor { device.snapshot?.status?.optString("information_playlist_id") == "list_${"a".repeat(32)}" }
        // The frame is expected to report the infos playback mode once that playlist is set.
        assertEquals("infos", device.snapshot!!.status.optString("playback_mode"))
    }

    @Test fun groupCommandReachesEachEligibleMember() {
        val store = compose.store
        // Atelier and Bureau answer. Loft, saved by freshApp at the offline address, does not.
        val members = listOf(store.connect(Frames.atelier, Frames.token), store.connect(Frames.bureau)) + store.devices.first { it.saved.name == "Loft" }
        // check fails the test when save returns false.
        check(store.collection.save(null, "Trio", "zoe", members.map { it.saved.id }))
        compose.openCard("Trio")
        compose.onNodeWithTag("action-sleep_now").performScrollTo().performClick()
        val group = store.collection.groups.single().device
        // The test waits until every one of the three members has left Waiting.
        waitFor { group.batchResults.size == 3 && group.batchResults.none { it.state == "Waiting" } }
        // Results are looked up by member id, so their order in batchResults does not matter.
        assertEquals(listOf("Accepted", "Accepted", "Skipped"), members.map { m -> group.batchResults.single { it.id == m.saved.id }.state })
        compose.waitForText("Group Results · 2 accepted · 1 skipped")
    }
}
