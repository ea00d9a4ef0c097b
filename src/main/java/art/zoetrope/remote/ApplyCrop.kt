/*
 * Clamps a crop to the bitmap and target ratio, renders its preview in the background, then stores
 * it in the controller.
 */
package art.zoetrope.remote

import android.graphics.Bitmap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PhotoController.applyCrop(value: CropPosition, bitmap: Bitmap, target: PhotoSize) {
        try {
            val position = value.clamped(bitmap.width, bitmap.height, target.ratio)
            val region = position.region(bitmap.width, bitmap.height, target.ratio)
            // Controller state is assigned only after this render succeeds, so a failure keeps the
            // earlier position and preview.
            val image = withContext(Dispatchers.Default) { cropPreview(bitmap, region, target) }
            this.position = position
            applied = region
            preview = image
            cropOpen = false
        } catch (error: CancellationException) {
            // Rethrown so cancellation is not reported as an error.
            throw error
        } catch (e: Exception) {
            error = e.message ?: "Could not crop this photo."
        } catch (oom: OutOfMemoryError) {
            error = "Not enough memory. Choose a smaller photo."
        } finally {
            busy = false
        }
}
