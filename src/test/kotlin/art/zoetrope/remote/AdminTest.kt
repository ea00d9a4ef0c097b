/*
 * Drives Advanced Settings through MainActivity's Compose screens under Robolectric, talking to
 * the stub frames. The freshApp rule runs first and resets the frames and the saved device list
 * before the activity rule launches the activity. Each test connects Bureau through the activity's
 * DeviceStore and unlocks with the password field. It then takes the AdminController that the
 * screen uses from adminFor and waits on that controller's state rather than on timing.
 */
package art.zoetrope.remote

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminTest {
    /**
     * Order 0 makes the reset happen before createAndroidComposeRule starts MainActivity.
     */
    @get:Rule(order = 0) val fresh = freshApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Returns even when the password is wrong, so a caller can check the frame's error message and
     * try again.
     */
    private fun unlock(password: String = Frames.adminPassword): AdminController {
        val device = compose.store.connect(Frames.bureau)
        compose.openCard("Bureau")
        compose.onNodeWithText("Advanced Settings").performClick()
        compose.onNodeWithTag("admin-password").performTextInput(password)
        compose.onNodeWithText("Unlock").performClick()
        return compose.store.adminFor(device, false).also { admin -> waitFor { !admin.busy } }
    }

    /**
     * The category page loads asynchronously, so this waits up to 10 s for the card's tag before
     * tapping it.
     */
    private fun openCategory(title: String, card: String) {
        compose.onNode(hasText(title) and hasClickAction()).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("admin-card-$card")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("admin-card-$card").performClick()
    }

    @Test fun unlockingListsCategoriesAndAWrongPasswordShowsTheFramesError() {
        unlock("guess")
        compose.waitForText("That Advanced Admin password is not correct.")
        compose.onNodeWithTag("admin-password").performTextInput(Frames.adminPassword)
        compose.onNodeWithText("Unlock").performClick()
        // The Maintenance category appears only after a successful unlock.
        compose.waitForText("Maintenance")
    }

    @Test fun savingAFieldIsTrackedAndThePageShowsTheSavedValue() {
        val admin = unlock()
        openCategory("Network", "naming")
        compose.onNodeWithTag("admin-field-HOSTNAME").performTextReplacement("bureau-frame")
        compose.onNodeWithTag("admin-action-naming-save").performScrollTo().performClick()
        // The operation completing is not enough: the page must also reload before the saved value
        // appears.
        waitFor { admin.operation?.optString("state") == "completed" && !admin.busy }
        waitFor { admin.page?.getJSONArray("cards")?.getJSONObject(0)?.getJSONArray("fields")?.getJSONObject(0)?.getString("value") == "bureau-frame" }
        // The draft is expected to hold the saved value, not the value it started with.
        assertEquals("bureau-frame", admin.draft("naming").values["HOSTNAME"])
        compose.waitForText("Saved.")
    }

    @Test fun anActionWithAConfirmationIsSentOnlyOnceConfirmed() {
        val admin = unlock()
        openCategory("Maintenance", "restart")
        compose.onNodeWithTag("admin-action-restart-restart").performScrollTo().performClick()
        // The action has a confirmation, so tapping it shows a dialog first.
        compose.onNode(hasText("Restart the frame now?") and hasAnyAncestor(isDialog())).assertIsDisplayed()
        // Until Confirm is tapped, no operation exists.
        assertNull(admin.operation)
        compose.onNode(hasText("Confirm") and hasAnyAncestor(isDialog())).performClick()
        waitFor { admin.operation?.optString("state") == "completed" }
    }

    @Test fun demoOpensThePreviewWithoutAFrame() {
        // The extra goes on the activity's own intent before recreate, so the recreated activity
        // starts in demo mode.
        compose.activityRule.scenario.onActivity { it.intent.putExtra("demo", true); it.recreate() }
        compose.onNodeWithText("Demo Zoetrope").performClick()
        compose.onNodeWithText("Advanced Settings").performClick()
        openCategory("AI Models", "engines")
        compose.waitForText("Image engine")
        compose.onNodeWithText("Demo · Explore settings without changing a frame.", substring = true)
    }
}
