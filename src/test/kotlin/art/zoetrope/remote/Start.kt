/*
 * Runs one scripted session against the Frames hosts and reports the resulting home screen as
 * printed text and a PNG, not as content assertions.
 */
package art.zoetrope.remote

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn test -Dtest=Start` under stubs/frames.sh; the name does not end
 * in Test, so a plain `mvn test` skips it): starts MainActivity, adds the first frame stand-in
 * through the connection dialog, returns to the home screen, prints the text on the screen and
 * saves a screenshot to target/screenshots/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    /**
     * Unlike the other UI tests there is no freshApp rule; Frames.reset() at the start of the test
     * is its only preparation.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun home() {
        Frames.reset()
        compose.onNodeWithContentDescription("Add Zoetrope").performClick()
        compose.onNodeWithTag("connection-host").performTextInput(Frames.atelier)
        compose.onNodeWithText("Custom token").performClick()
        compose.onNodeWithTag("connection-token").performTextInput(Frames.token)
        compose.onNodeWithText("Connect").performClick()
        // Waits up to 15 s for the frame page to open, then goes back and waits for the Atelier
        // card on home.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Control")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Back to gallery").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Atelier")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        // Collects text depth-first: a node's Text values, then its content descriptions in
        // brackets, then the same for each child in order.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" } +
                node.children.flatMap(::texts)
        // The unmerged tree keeps each child node separate, so texts that merged semantics would
        // combine are listed one per line.
        println("Screen text:\n" + texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n") { "  $it" })
        // The decor view is drawn into a bitmap of its own size, capturing the whole window as
        // laid out.
        val root = compose.activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshots/home.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        // This only rejects a near-empty file; the screenshot's content is not checked.
        assertTrue(file.length() > 1000)
    }
}
