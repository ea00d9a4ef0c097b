/*
 * Checks how frames are connected and addressed. It covers DeviceStore adding frames and restoring
 * them, HostPolicy's address rules, how Snapshot reads status, NearbyDevice matching,
 * DiscoverySchedule timing, the FrameCookies jar, and RemoteApi error mapping. Tests that reach a
 * frame use the stub frames, which are reset before each test. The other tests build their inputs
 * locally.
 */
package art.zoetrope.remote

import android.content.Context
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectionRulesTest {
    @Before fun frames() = Frames.reset()

    @Test fun addingAFrameSavesItAndItsTokenForTheNextStart() {
        val store = DeviceStore(app)
        // Atelier asks for a token, so it is added with Frames.token in custom token mode.
        val device = store.connect(Frames.atelier, Frames.token)
        assertEquals("Atelier", device.saved.name)
        assertEquals("ZA-1001", device.saved.serial)
        // A second DeviceStore reads the saved list back from preferences, as the app does on its
        // next start.
        val restored = DeviceStore(app).devices.single()
        assertEquals(device.saved, restored.saved)
        // The restored connection carries the saved token, so the frame answers it.
        runBlocking { assertEquals("Atelier", restored.api.snapshot(restored.saved).name) }
    }

    @Test fun addRefusesABlankCustomTokenAnotherFrameAndADuplicate() {
        val store = DeviceStore(app)
        // Runs one add through the store, waits until connecting clears, and returns the error
        // that add left behind.
        fun error(host: String, mode: String, token: String = ""): String? {
            store.add(host, mode, token) {}
            waitFor { !store.connecting }
            return store.connectionError
        }
        assertEquals("Enter a token or choose No token.", error(Frames.bureau, "Custom token", "  "))
        store.connect(Frames.bureau)
        // Another frame now answers at the saved address.
        val bureau = store.devices.single()
        // Moves the saved Bureau to Cellar's address, so that adding Cellar finds a saved frame
        // there with another identity.
        bureau.saved = bureau.saved.copy(host = Frames.cellar)
        assertEquals("A different Zoetrope answered at this address. No command was sent.", error(Frames.cellar, "No token"))
        bureau.saved = bureau.saved.copy(host = Frames.offline)
        // Bureau is now saved under the offline address, so adding Bureau by its real address is
        // caught as the same frame saved elsewhere.
        assertEquals("This Zoetrope is already saved as ${Frames.offline}.", error(Frames.bureau, "No token"))
        // The refused adds must not have saved anything.
        assertEquals(1, store.devices.size)
    }

    @Test fun hostPolicyKeepsToTheLocalNetwork() {
        // Expected normalizing: surrounding blanks are trimmed, leading zeros in octets are
        // dropped, names are lowercased without a trailing dot, and bracketed IPv6 comes back
        // expanded.
        assertEquals("192.168.1.20", HostPolicy.normalize(" 192.168.001.20 "))
        assertEquals("frame.local", HostPolicy.normalize("Frame.local."))
        assertEquals("fd00:0:0:0:0:0:0:1", HostPolicy.normalize("[fd00::1]"))
        // Each of these must be refused: a public address, loopback, an incomplete dotted address,
        // a URL scheme, a port, a scoped link-local address, an IPv4-mapped IPv6 address and an
        // empty string.
        listOf("8.8.8.8", "127.0.0.1", "10.0.0", "http://frame", "frame:80", "fe80::1%wlan0", "::ffff:10.0.0.1", "").forEach {
            assertThrows(it, IllegalArgumentException::class.java) { HostPolicy.normalize(it) }
        }
        assertTrue(HostPolicy.allowed(InetAddress.getByName("100.64.0.1")))
        assertTrue(HostPolicy.allowed(InetAddress.getByName("172.31.255.1")))
        assertFalse(HostPolicy.allowed(InetAddress.getByName("172.32.0.1")))
        assertFalse(HostPolicy.allowed(InetAddress.getByName("2001:db8::1")))
    }

    /**
     * Builds a minimal api_version 1 snapshot for serial S1 and profile zoe, with the given status
     * JSON.
     */
    private fun snapshot(status: String, apiVersion: Int = 1) = Snapshot(JSONObject(
        """{"api_version":$apiVersion,"device":{"name":"F","profile":"zoe","serial":"S1"},"status":$status,"settings":{},"actions":["sleep_now"]}"""
    ))

    @Test fun snapshotReadsTheScreenBadgesAndMedia() {
        val sleeping = snapshot("""{"sleeping":true,"paused":true,"locked":true,"display_screen":"help","current_media_basename":"a.jpg"}""")
        // Sleeping is expected to win over the help display screen for the title, and the media is
        // then hidden.
        assertEquals("Sleeping", sleeping.screenTitle)
        // The badge for paused is not shown while the frame sleeps.
        assertEquals("Locked · Sleeping", sleeping.badges)
        assertFalse(sleeping.showsMedia)
        val showing = snapshot("""{"playing":true,"busy":true,"current_media_basename":"a.mp4","current_media_type":"video","media_info":{"revision":3}}""")
        assertNull(showing.screenTitle)
        assertEquals("Playing · Working", showing.badges)
        // Expected key: the basename, the media_info revision, then a flag, joined with colons.
        assertEquals("a.mp4:3:true", showing.mediaKey)
        assertTrue(showing.showsMedia)
        assertEquals("Welcome Screen", snapshot("""{"current_media_basename":"menu"}""").screenTitle)
        // A status with no flags reads as Ready.
        assertEquals("Ready", snapshot("{}").badges)
        snapshot("{}").validate(SavedDevice("f.local", serial = "S1", profile = "zoe"))
        // validate throws IllegalArgumentException on a serial mismatch, a profile mismatch, or an
        // api_version other than 1.
        assertThrows(IllegalArgumentException::class.java) { snapshot("{}").validate(SavedDevice("f.local", serial = "S2")) }
        assertThrows(IllegalArgumentException::class.java) { snapshot("{}").validate(SavedDevice("f.local", profile = "ink")) }
        assertThrows(IllegalArgumentException::class.java) { snapshot("{}", apiVersion = 2).validate(SavedDevice("f.local")) }
    }

    @Test fun nearbyDevicesMatchSavedFramesAndFoldTogether() {
        val saved = SavedDevice("10.0.0.5", serial = "S1", profile = "zoe", discoveryServices = setOf("b|t"))
        // Serial and profile match even at another address, while a different serial fails even at
        // the saved address.
        assertTrue(NearbyDevice("a|t", "10.0.0.9", "F", serial = "S1", profile = "zoe").matches(saved))
        assertFalse(NearbyDevice("a|t", "10.0.0.5", "F", serial = "S2", profile = "zoe").matches(saved))
        assertFalse(NearbyDevice("a|t", "10.0.0.5", "F", profile = "ink").matches(saved))
        // Without a serial, the match falls back to the discovery services recorded on the saved
        // frame.
        assertTrue(NearbyDevice("b|t", "10.0.0.9", "F").matches(saved))
        assertFalse(NearbyDevice("c|t", "10.0.0.9", "F").matches(saved))
        val first = NearbyDevice("a|t", "10.0.0.9", "zed")
        val other = NearbyDevice("c|t", "10.0.0.7", "Alpha")
        val merged = NearbyDevice.reconcile(listOf(first, other), NearbyDevice("b|t", "10.0.0.9", "Renamed", serial = "S9", profile = "zoe"))
        assertEquals(listOf("Alpha", "Renamed"), merged.map { it.name })
        // The merged entry takes the new name, serial and profile, and keeps both service names.
        assertEquals(NearbyDevice("a|t", "10.0.0.9", "Renamed", setOf("10.0.0.9"), setOf("a|t", "b|t"), "S9", "zoe"), merged[1])
    }

    @Test fun discoveryScheduleBacksOffAndDropsStaleTickets() {
        val schedule = DiscoverySchedule<String>()
        schedule.found("a", "A", 0)
        val first = schedule.next(0)!!
        assertNull(schedule.next(0))
        // The attempt failed at 100, and the next attempt is due at 3,100, so 3 s later.
        assertTrue(schedule.complete(first.ticket, 100, false))
        // A ticket that has been completed once is expected to be refused after that.
        assertFalse(schedule.complete(first.ticket, 100, true))
        assertNull(schedule.next(3_099))
        val second = schedule.next(3_100)!!
        // An attempt past its deadline counts as failed: the next wait doubles to 6 s.
        assertNull(schedule.next(13_099))
        assertNull(schedule.next(13_100))
        // The retry is due at 19,100, which is 6 s after 13,100, so the attempt counted as failed
        // at 13,100. Its late success is refused.
        assertFalse(schedule.complete(second.ticket, 13_200, true))
        assertTrue(schedule.next(19_100) != null)
        // A key lost and found again meanwhile ignores the old attempt's result.
        schedule.clear()
        schedule.found("a", "A", 0)
        val stale = schedule.next(0)!!
        schedule.lost("a")
        schedule.found("a", "A", 0)
        // lost followed by found starts a new entry, so the ticket issued before is stale.
        assertFalse(schedule.complete(stale.ticket, 0, true))
    }

    @Test fun frameCookiesReplaceByNameAndKeepSixteen() {
        val jar = FrameCookies()
        val url = "http://10.0.0.5/api/".toHttpUrl()
        fun cookie(name: String, value: String) = Cookie.Builder().name(name).value(value).hostOnlyDomain("10.0.0.5").path("/").build()
        // 17 cookies are saved for one host.
        jar.saveFromResponse(url, (1..17).map { cookie("c$it", "v") })
        jar.saveFromResponse(url, listOf(cookie("c17", "new")))
        val loaded = jar.loadForRequest(url)
        // The limit of 16 drops c1, the oldest cookie, and replacing c17 by name does not add a
        // cookie.
        assertEquals(16, loaded.size)
        assertEquals("c2", loaded.first().name)
        assertEquals("new", loaded.single { it.name == "c17" }.value)
        // The cookies are host-only, so another address gets none.
        assertTrue(jar.loadForRequest("http://10.0.0.6/".toHttpUrl()).isEmpty())
    }

    @Test fun remoteApiMapsErrorsAndNeverReplaysAPost() = runBlocking {
        val atelier = SavedDevice(Frames.atelier)
        assertEquals("This Zoetrope needs a different token. Open Connection settings.",
            assertThrows(IOException::class.java) { runBlocking { RemoteApi(Frames.atelier, "wrong").snapshot(atelier) } }.message)
        val bureau = RemoteApi(Frames.bureau, "")
        // A well-formed 32-character id that the frame does not know maps to the update message.
        assertEquals("The Zoetrope needs a compatible mobile Remote update.",
            assertThrows(IOException::class.java) { runBlocking { bureau.askStatus("0".repeat(32)) } }.message)
        assertEquals("The Zoetrope returned an error (400).",
            assertThrows(IOException::class.java) { runBlocking { bureau.action("warp", emptyMap()) } }.message)
        // An id shaped like a path is expected to be rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { bureau.askStatus("../snapshot") } }
        val client = RemoteApi.client()
        val post = Request.Builder().url("http://${Frames.bureau}/api/mobile/v1/action")
            .tag(AtomicBoolean::class.java, AtomicBoolean(false)).post(FormBody.Builder().add("remote_action", "sleep_now").build()).build()
        client.newCall(post).execute().use { assertEquals(200, it.code) }
        assertEquals("Automatic command replay refused.",
            assertThrows(IOException::class.java) { client.newCall(post).execute() }.message)
    }

    @Test fun anUnreadableTokenAsksForThatConnectionAgain() {
        DeviceStore(app).connect(Frames.bureau)
        // Writing "{" makes that host's stored token unreadable JSON.
        app.getSharedPreferences("tokens", Context.MODE_PRIVATE).edit().putString(Frames.bureau, "{").commit()
        val store = DeviceStore(app)
        assertEquals(1, store.devices.size)
        // The frame stays in the list, and the store reports the unreadable token instead of
        // failing to start.
        assertEquals("A saved token could not be read. Re-enter it in Connection settings.", store.connectionError)
    }
}
