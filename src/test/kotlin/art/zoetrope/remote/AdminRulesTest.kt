/*
 * Checks the Advanced Settings rules without the UI, against the stub frames: how AdminDraft edits
 * one card's fields and builds a save body, when an AdminController session ends, and which
 * message RemoteApi gives for each admin error. Each test first calls Frames.reset, so frame state
 * changed by an earlier test cannot leak into it. AdminController work runs on MainScope, so the
 * tests wait with waitFor, which turns the Robolectric main looper until busy clears.
 */
package art.zoetrope.remote

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdminRulesTest {
    @Before fun frames() = Frames.reset()

    /**
     * Each field covers one draft rule: a school and artist lock pair, an engine and quality pair,
     * a secret, a read-only field, a negated show_when rule, and an ARTIST list whose options are
     * grouped by school, plus one option with no group.
     */
    private val card = JSONObject("""{"id":"c","fields":[
        {"id":"STYLE_LOCK_SCHOOL","value":"Impressionism"},{"id":"STYLE_LOCK_ARTIST","value":"Monet"},
        {"id":"IMAGE_ENGINE_MAIN","value":"gpt-image-2.5-flare"},{"id":"IMAGE_QUALITY_MAIN","value":"max"},
        {"id":"KEY","kind":"secret"},{"id":"PORT","value":"80","readonly":true},
        {"id":"SHOWN","show_when":{"field":"IMAGE_ENGINE_MAIN","values":["classic"],"negate":true}},
        {"id":"ARTIST","depends_on":"STYLE_LOCK_SCHOOL","options":[{"value":"Monet","group":"Impressionism"},{"value":"Dali","group":"Surrealism"},{"value":"Any"}]}]}""")

    /**
     * first throws NoSuchElementException when no field has this id.
     */
    private fun field(id: String) = card.rows("fields").first { it.getString("id") == id }

    /**
     * The whole trace runs on one draft, so each assertion sees the side effects of the steps
     * before it.
     */
    @Test fun draftTracksChangesSideEffectsVisibilityOptionsAndSubmission() {
        val draft = AdminDraft(card, "3")
        assertFalse(draft.dirty)
        // A pending secret clear counts as a change even though no value was edited.
        draft.clears = setOf("KEY")
        assertTrue(draft.dirty)
        draft.clears = emptySet()
        draft.set("STYLE_LOCK_SCHOOL", "Surrealism")
        // The locked artist Monet is grouped under Impressionism, so after the switch to
        // Surrealism the artist is expected to become Any.
        assertEquals("Any", draft.values["STYLE_LOCK_ARTIST"])
        // Only the Surrealism option and the ungrouped option remain.
        assertEquals(listOf("Dali", "Any"), draft.options(field("ARTIST")).map { it.getString("value") })
        // Because negate is true, SHOWN stays visible while the engine is not "classic".
        assertTrue(draft.visible(field("SHOWN")))
        draft.set("IMAGE_ENGINE_MAIN", "classic")
        assertEquals("auto", draft.values["IMAGE_QUALITY_MAIN"])
        assertFalse(draft.visible(field("SHOWN")))
        draft.clears = setOf("KEY")
        // The expected body leaves out the read-only PORT, sends the cleared KEY as "", lists it
        // in clear_secrets, sets confirmed because the action has a confirmation, and carries the
        // revision "3" given to the constructor.
        val body = draft.submission("a".repeat(32), JSONObject("""{"id":"save","confirmation":"Sure?"}"""))
        val fields = body.getJSONObject("fields")
        assertFalse(fields.has("PORT"))
        assertEquals("", fields.getString("KEY"))
        assertEquals(JSONArray(listOf("KEY")).toString(), body.getJSONArray("clear_secrets").toString())
        assertTrue(body.getBoolean("confirmed"))
        assertEquals("3", body.getString("revision"))
        // The call with an all-uppercase id and an action without a confirmation must throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { draft.submission("A".repeat(32), JSONObject("""{"id":"save"}""")) }
    }

    /**
     * Returns the device together with the controller so that a test can change the connection
     * under an unlocked session.
     */
    private fun unlocked(): Pair<DeviceState, AdminController> {
        val device = DeviceState(SavedDevice(Frames.bureau, profile = "zoe"), RemoteApi(Frames.bureau, ""))
        val admin = AdminController(device, MainScope(), app)
        admin.login(Frames.adminPassword)
        waitFor { !admin.busy }
        assertTrue(admin.unlocked)
        return device to admin
    }

    @Test fun sessionEndsWithItsExpiryOrAConnectionChange() {
        val (device, admin) = unlocked()
        // idleFor moves only the main looper's clock, so 596 s of session time pass at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(596))
        admin.load("network")
        waitFor { !admin.busy }
        assertEquals("Unlock Advanced Settings again to continue.", admin.error)
        assertFalse(admin.unlocked)
        val (other, again) = unlocked()
        // Bumping generation stands for a changed connection, and the next load is expected to end
        // the session.
        other.generation++
        again.load("network")
        waitFor { !again.busy }
        assertFalse(again.unlocked)
    }

    @Test fun lockDiscardsALateLogin() {
        val device = DeviceState(SavedDevice(Frames.bureau, profile = "zoe"), RemoteApi(Frames.bureau, ""))
        val admin = AdminController(device, MainScope(), app)
        admin.login(Frames.adminPassword)
        // lock is called before the login's answer can arrive.
        admin.lock()
        // Long enough for the frame's answers to arrive and be dropped.
        val end = System.currentTimeMillis() + 1_500
        // Every waitFor turn idles the main looper, so the late login result is delivered and must
        // then be dropped.
        waitFor { System.currentTimeMillis() > end }
        assertFalse(admin.unlocked)
        assertTrue(admin.categories.isEmpty())
    }

    @Test fun adminErrorsAreMappedForTheUser() = runBlocking {
        val bureau = RemoteApi(Frames.bureau, "")
        // The nested runBlocking lets assertThrows take a plain lambda, and the thrown
        // AdminFailure is returned so its message and code can be checked.
        fun failure(block: suspend () -> Unit) = assertThrows(AdminFailure::class.java) { runBlocking { block() } }
        assertEquals("That Advanced Admin password is not correct.", failure { bureau.adminLogin("guess") }.message)
        val token = bureau.adminLogin(Frames.adminPassword).getString("token")
        assertEquals("This Zoetrope needs the Advanced Settings software update.", failure { bureau.adminPage("nowhere", token) }.message)
        assertEquals("Not found.", failure { bureau.adminOperation("e".repeat(32), token) }.message)
        failure { bureau.adminPage("network", "stale") }.let {
            assertEquals("admin_auth_required", it.code)
            assertEquals("Unlock Advanced Settings again to continue.", it.message)
        }
        assertEquals("The Remote token changed. Close Advanced Settings and update Connection settings.",
            failure { RemoteApi(Frames.atelier, "wrong").adminLogin(Frames.adminPassword) }.message)
        // A category that contains path segments is expected to be rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { bureau.adminPage("../identity", token) } }
        // Ends the block with Unit, so that runBlocking returns Unit and JUnit sees a void test
        // method.
        Unit
    }
}
