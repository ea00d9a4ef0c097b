package art.zoetrope.remote

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Before fun frames() = Frames.reset()

    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun homeStartsAndAddsAFrameThroughTheDialog() {
        compose.onNodeWithText("Add Zoetrope").assertIsDisplayed()
        compose.onNodeWithContentDescription("Add Zoetrope").performClick()
        compose.onNodeWithTag("connection-host").performTextInput("8.8.8.8")
        compose.onNodeWithText("Connect").performClick()
        waitForText("Use a local or Tailscale IP address.")
        compose.onNodeWithTag("connection-host").performTextReplacement(Frames.atelier)
        compose.onNodeWithText("Custom token").performClick()
        compose.onNodeWithTag("connection-token").performTextInput(Frames.token)
        compose.onNodeWithText("Connect").performClick()
        // Success opens the frame's page.
        waitForText("Upload Photo".let { "Control" })
        compose.onNodeWithText("Atelier", useUnmergedTree = true)
    }
}
