/*
 * Robolectric UI tests for sending media from an open frame or group page. Each test connects
 * frames through the store and opens the upload dialog on the Create tab. It answers the system
 * picker with a file served through FileProvider. It then checks what the frame's snapshot, the
 * photo controller or the group's batch results report. The helpers build on one another:
 * openUpload reaches the dialog, pick answers the activity result, and choosePhoto adds the crop
 * and name steps. Video metadata comes from ShadowMediaMetadataRetriever, so the MP4 bytes need
 * not be a real video.
 */
package art.zoetrope.remote

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoTest {
    @get:Rule(order = 0) val fresh = freshApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Writes the file under cache/photo_camera and returns a content URI for it; the authority
     * <package>.files must match a FileProvider the app declares, or getUriForFile throws.
     */
    private fun shared(name: String, write: (File) -> Unit): Uri {
        val file = File(app.cacheDir, "photo_camera/$name").apply { parentFile!!.mkdirs(); write(this) }
        return FileProvider.getUriForFile(app, "${app.packageName}.files", file)
    }

    private fun photo(): Uri = shared("beach.png") { file ->
        val bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 120, 200)) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Opens the photo dialog from the Create tab of the open page. */
    private fun openUpload() {
        compose.onNodeWithText("Create").performClick()
        compose.onNodeWithTag("upload-photo-open").performScrollTo().performClick()
    }

    /** Answers the picker the dialog started, as the system's photo picker would. */
    private fun pick(button: String, uri: Uri) {
        compose.onNodeWithText(button).performClick()
        val shadow = shadowOf(compose.activity)
        // The intent the dialog started is answered with RESULT_OK and the chosen URI as data,
        // which is how the activity result callback receives the pick.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Chooses the test's photo in the open page's upload dialog, crops it and names it. */
    private fun choosePhoto(name: String) {
        openUpload()
        pick("Choose Photo", photo())
        compose.waitForText("Crop Photo")
        compose.onNodeWithText("Done").performClick()
        // Cropping finishes asynchronously, so the test waits up to 10 s for the cropped-photo
        // node before typing a name.
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("cropped-photo")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("photo-name").performScrollTo().performTextInput(name)
    }

    @Test fun photoIsCroppedNamedUploadedAndTracked() {
        val store = compose.store
        val device = store.connect(Frames.bureau)
        compose.openCard("Bureau")
        choosePhoto("Sunset")
        // photo-people turns on People for this upload.
        compose.onNodeWithTag("photo-people").performScrollTo().performClick()
        compose.onNodeWithTag("upload-photo").performScrollTo().performClick()
        // photoFor gives the controller tracking this device's uploads; its records become
        // non-empty once the upload is tracked.
        val controller = store.photoFor(device)
        waitFor { !controller.busy && controller.records.isNotEmpty() }
        // With People on, the frame takes the photo's name as one of its people.
        waitFor { device.snapshot?.basename == "Sunset.jpg" && "Sunset" in device.snapshot!!.people }
        // The tracked upload is restored by a controller made after a restart.
        assertEquals(controller.records.toList(), PhotoController(device, app, MainScope(), store).records.toList())
        // The frame's job turns ready after a poll or two.
        repeat(3) {
            // Each round waits for any running check to end and asks again only while a job is
            // pending; three rounds bound the polling.
            waitFor { !controller.checking }
            if (controller.pending) compose.onNodeWithText("Check Upload Status").performScrollTo().performClick()
        }
        compose.waitForText("Photo ready.")
        assertTrue(controller.records.none { it.pending })
    }

    @Test fun squareVideoIsUploadedToAZoeFrame() {
        val store = compose.store
        val device = store.connect(Frames.bureau)
        // 4096 counting bytes; the shadow metadata below supplies 720 × 720 and 2500 ms, which the
        // dialog shows as 720 × 720 · 2.5 s.
        val uri = shared("loop.mp4") { it.writeBytes(ByteArray(4096) { index -> index.toByte() }) }
        val source = DataSource.toDataSource(app, uri)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2500")
        // A frame at time 0 is registered for the URI so that reading a frame from the video
        // succeeds.
        ShadowMediaMetadataRetriever.addFrame(app, uri, 0, Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888))
        compose.openCard("Bureau")
        openUpload()
        pick("Choose Square MP4", uri)
        compose.waitForText("720 × 720 · 2.5 s")
        compose.onNodeWithTag("photo-name").performScrollTo().performTextInput("Waves")
        compose.onNodeWithTag("upload-photo").performScrollTo().performClick()
        waitFor { device.snapshot?.basename == "Waves.mp4" }
        assertTrue(device.snapshot!!.video)
    }

    @Test fun groupUploadReachesEachMember() {
        val store = compose.store
        val members = listOf(store.connect(Frames.atelier, Frames.token), store.connect(Frames.bureau))
        // The group is saved as kind zoe with both member ids; check fails the test if save
        // returns false.
        check(store.collection.save(null, "Pair", "zoe", members.map { it.saved.id }))
        compose.openCard("Pair")
        choosePhoto("Harbour")
        compose.onNodeWithTag("upload-photo").performScrollTo().performClick()
        val group = store.collection.groups.single().device
        // batchResults holds one result per member; both must reach Accepted, and then each
        // member's snapshot must show the uploaded file.
        waitFor { group.batchResults.size == 2 && group.batchResults.all { it.state == "Accepted" } }
        waitFor { members.all { it.snapshot?.basename == "Harbour.jpg" } }
    }

    @Test fun failedUploadKeepsTheSelection() {
        val store = compose.store
        val device = store.connect(Frames.bureau)
        compose.openCard("Bureau")
        choosePhoto("Lost")
        // The frame is gone by the time the upload starts.
        device.api = RemoteApi(Frames.offline, "")
        compose.onNodeWithTag("upload-photo").performScrollTo().performClick()
        val controller = store.photoFor(device)
        waitFor { !controller.busy }
        // After the failure the error is set, the chosen preview is kept for another try, and no
        // upload is recorded.
        assertNotNull(controller.error)
        assertNotNull(controller.preview)
        assertTrue(controller.records.isEmpty())
    }

    @Test fun demoSendsNothing() {
        compose.activityRule.scenario.onActivity { it.intent.putExtra("demo", true); it.recreate() }
        compose.onNodeWithText("Demo Zoetrope").performClick()
        choosePhoto("Preview")
        compose.onNodeWithText("Demo · You can preview media. Nothing will be sent.").performScrollTo()
        // In demo mode media can be chosen and previewed, but the upload button stays disabled.
        compose.onNodeWithTag("upload-photo").performScrollTo().assertIsNotEnabled()
    }
}
