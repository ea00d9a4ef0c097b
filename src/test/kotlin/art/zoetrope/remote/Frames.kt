package art.zoetrope.remote

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.time.Duration
import java.net.URL
import org.json.JSONArray
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * The frame stand-ins that stubs/frames.sh starts, as its environment names them.
 */
object Frames {
    private val all = System.getenv("ZOETROPE_FRAMES").orEmpty().split(' ').filter { it.isNotBlank() }

    /** Zoe frame "Atelier", which asks for a token. */
    val atelier get() = all[0]
    /** Zoe frame "Bureau", no token. */
    val bureau get() = all[1]
    /** Ink frame "Cellar", no token. */
    val cellar get() = all[2]
    val token: String get() = System.getenv("ZOETROPE_TOKEN").orEmpty()
    val adminPassword: String get() = System.getenv("ZOETROPE_ADMIN_PASSWORD").orEmpty()
    /** An address in the frames' network where nothing answers. */
    val offline: String get() = System.getenv("ZOETROPE_OFFLINE").orEmpty()

    /** Puts every frame back to its start state. */
    fun reset() {
        check(all.size == 3) { "Run the tests through stubs/frames.sh, which starts the frames." }
        all.forEach { host ->
            (URL("http://$host/reset").openConnection() as HttpURLConnection).run {
                requestMethod = "POST"
                doOutput = true
                outputStream.close()
                check(responseCode == 200)
                disconnect()
            }
        }
    }
}

/**
 * Runs the main looper until the condition holds, failing after the timeout. Its clock moves on
 * 50 ms a turn, so delayed work (polling) comes due.
 */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        Thread.sleep(20)
    }
}

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Runs before the activity starts: puts the frames back to their start state and saves the given
 * frames as an earlier run of the app did. It also drops what lifecycle and FileProvider keep in
 * static fields (the view model factory, the path roots), which would otherwise hand this test the
 * previous test's Application and cache folder.
 */
fun freshApp(vararg saved: SavedDevice) = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            Frames.reset()
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            app.getSharedPreferences("devices", Context.MODE_PRIVATE).edit()
                .putString("saved", JSONArray(saved.map { it.json() }).toString()).commit()
            base.evaluate()
        }
    }
}

/** The DeviceStore view model that the activity's screens use. */
val AndroidComposeTestRule<*, MainActivity>.store: DeviceStore
    get() = ViewModelProvider(activity)[DeviceStore::class.java]

/** Adds a frame through the store as the connection dialog does, and waits until it is saved. */
fun DeviceStore.connect(host: String, token: String = ""): DeviceState {
    add(host, if (token.isEmpty()) "No token" else "Custom token", token) {}
    waitFor { !connecting }
    check(connectionError == null) { connectionError!! }
    return devices.single { it.saved.host == host }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = true) = waitUntil(15_000) {
    onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
}

/** Opens a card on the home screen, scrolling the grid to it first. */
fun ComposeTestRule.openCard(name: String) {
    onNodeWithTag("home").performScrollToNode(hasText(name))
    onNode(hasText(name) and hasClickAction()).performClick()
    waitForText("Control")
}
