/*
 * Unit tests for photo rules that need no connected frame. They cover crop geometry, rendering and
 * JPEG size limits, parsing of the frame's photo config and job replies, and name validation.
 * GraphicsMode NATIVE runs Android graphics natively under Robolectric. The pixel colours and
 * compressed sizes checked here are therefore actual values.
 */
package art.zoetrope.remote

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoRulesTest {
    @Test fun cropPositionRegionAndClamp() {
        // The expected square is 150 px, half of the 300 px side at zoom 2, placed around the
        // image centre (200, 150) so its corner sits at (125, 75).
        assertEquals(CropRegion(125f, 75f, 150f, 150f), CropPosition(zoom = 2f).region(400, 300, 1f))
        // A centre past the edge is pulled in so the frame stays inside the image.
        assertEquals(CropRegion(0f, 0f, 400f, 200f), CropPosition(zoom = 0.5f, centerX = 0f, centerY = 0f).region(400, 300, 2f))
        // Zoom 9 is held at 5: a 60 px frame whose centre can reach 370 of 400.
        val clamped = CropPosition(zoom = 9f, centerX = 1f).clamped(400, 300, 1f)
        assertEquals(5f, clamped.zoom)
        // centerX is a fraction of the width: 370 / 400 = 0.925, half of the 60 px frame short of
        // the right edge.
        assertEquals(0.925f, clamped.centerX, 0.0001f)
        // A NaN centre is refused outright instead of being clamped.
        assertThrows(IllegalArgumentException::class.java) { CropPosition(centerX = Float.NaN).region(400, 300, 1f) }
    }

    /**
     * Seeded random pixels give the same image on every run and compress poorly, so JPEG sizes are
     * large enough for the byte limits below to matter.
     */
    private fun noise(width: Int, height: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
        val random = Random(7)
        setPixels(IntArray(width * height) { Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)) }, 0, width, 0, 0, width, height)
    }

    /**
     * Builds a minimal reply the parser accepts, varying only max_bytes and, when given, the size
     * array.
     */
    private fun config(maxBytes: Int, size: String = "[256,256]") =
        PhotoConfig.parse(JSONObject("""{"size":$size,"max_bytes":$maxBytes,"csrf":"c"}"""), Any())

    @Test fun renderKeepsToTheRegionAndJpegStepsDownToTheLimit() {
        val source = noise(400, 300)
        val rendered = PhotoImages.render(source, CropRegion(0f, 0f, 400f, 200f), PhotoSize(200, 200))
        // Fitting the 400 × 200 region into 200 × 200 gives a 200 × 100 picture with 50 px bars,
        // so row 10 lies in the top bar.
        assertEquals(200, rendered.width)
        // The 2:1 region fills the middle of the square; black bars above and below.
        assertEquals(Color.BLACK, rendered.getPixel(100, 10))
        // A region whose right edge reaches 500 lies outside the 400 px image and is rejected.
        assertThrows(IllegalArgumentException::class.java) { PhotoImages.render(source, CropRegion(300f, 0f, 200f, 100f), PhotoSize(10, 10)) }
        val region = CropRegion(0f, 0f, 300f, 300f)
        // best is the size of the 256 × 256 render saved at quality 92; with exactly that limit
        // jpeg returns a result of the same size, and one byte less forces a smaller output.
        val best = ByteArrayOutputStream().also { PhotoImages.render(source, region, PhotoSize(256, 256)).compress(Bitmap.CompressFormat.JPEG, 92, it) }.size()
        assertEquals(best, PhotoImages.jpeg(source, region, config(best)).size)
        assertTrue(PhotoImages.jpeg(source, region, config(best - 1)).size < best)
        // The test expects 1024 bytes to be out of reach for this noise at 256 × 256, so jpeg
        // throws rather than return an oversize image.
        assertThrows(IllegalStateException::class.java) { PhotoImages.jpeg(source, region, config(1024)) }
    }

    @Test fun photoConfigParsesOnlyValidReplies() {
        val parsed = PhotoConfig.parse(JSONObject("""{"size":[1024,768],"max_bytes":4096,"csrf":"abc","video_enabled":true,"video_max_bytes":1000}"""), Any())
        assertEquals(PhotoSize(1024, 768), parsed.size)
        assertEquals(1000, parsed.videoMaxBytes)
        // videoMaxBytes stays null when the video fields are absent, and also for the next reply
        // with video_max_bytes 60000000.
        assertNull(config(4096).videoMaxBytes)
        assertNull(PhotoConfig.parse(JSONObject("""{"size":[9,9],"max_bytes":4096,"csrf":"c","video_enabled":true,"video_max_bytes":60000000}"""), Any()).videoMaxBytes)
        // Each reply breaks one rule: a one-element size, a max_bytes of 10, a csrf containing a
        // newline, and a zero width; the JSON is the assertion message, so a failure names its
        // case.
        listOf("""{"size":[1],"max_bytes":4096,"csrf":"c"}""", """{"size":[9,9],"max_bytes":10,"csrf":"c"}""",
            """{"size":[9,9],"max_bytes":4096,"csrf":"a\nb"}""", """{"size":[0,9],"max_bytes":4096,"csrf":"c"}""").forEach {
            assertThrows(it, IllegalArgumentException::class.java) { PhotoConfig.parse(JSONObject(it), Any()) }
        }
    }

    @Test fun photoJobIdsAndReplies() {
        val id = "0123456789ABCDEF0123456789abcdef"
        // Hyphens are dropped and hex letters lowercased, so the UUID form maps to the
        // 32-character id.
        assertEquals(id.lowercase(), PhotoJob.normalizedID("01234567-89AB-CDEF-0123-456789abcdef"))
        // A path-like value such as ../x is refused.
        assertThrows(IllegalArgumentException::class.java) { PhotoJob.normalizedID("../x") }
        // parse is given the id the caller expects; a reply naming another id, or an unknown
        // status such as lost, throws below.
        val job = PhotoJob.parse(JSONObject("""{"job":{"id":"$id","status":"retry","media_kind":"video"}}"""), id)
        assertEquals(PhotoJob(id.lowercase(), "retry", "video"), job)
        assertFalse(job.terminal)
        assertEquals("Video received. The frame will retry preparing its description.", job.message)
        assertThrows(IllegalArgumentException::class.java) { PhotoJob.parse(JSONObject("""{"job":{"id":"${"f".repeat(32)}","status":"ready"}}"""), id) }
        assertThrows(IllegalArgumentException::class.java) { PhotoJob.parse(JSONObject("""{"job":{"id":"$id","status":"lost"}}"""), id) }
        // An error job is terminal, and a record whose status is unknown still counts as pending.
        assertArrayEquals(arrayOf(true, false), arrayOf(PhotoJob(id, "error").terminal, PhotoRecord("m", "n", id, "unknown", "").pending.not()))
    }

    @Test fun validNamesAreOneTo120CharactersWithoutControls() {
        // Surrounding spaces are allowed but a blank name is not; 120 emoji pass although each is
        // two UTF-16 units, so the limit is not counted in chars.
        assertTrue(PhotoRules.validName("  Ada  "))
        assertTrue(PhotoRules.validName("😀".repeat(120)))
        assertFalse(PhotoRules.validName("   "))
        assertFalse(PhotoRules.validName("a".repeat(121)))
        assertFalse(PhotoRules.validName("a\tb"))
    }
}
