package art.zoetrope.remote

import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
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

/** Runs the main looper until the condition holds, failing after the timeout. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        Thread.sleep(20)
    }
}
