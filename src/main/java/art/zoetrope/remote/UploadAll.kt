/*
 * Runs uploadToTarget once per target as an async job in the given scope; all jobs share the same
 * slots and rendering semaphores, attempted flag, bitmap and region. Results come back in target
 * order.
 */
package art.zoetrope.remote

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

/** Starts one upload per target concurrently in [scope] and waits for all of them. */
internal suspend fun uploadAll(scope: CoroutineScope, controller: PhotoController, targets: List<UploadTarget>, slots: Semaphore, clip: VideoDraft?, originalSize: PhotoSize?, rendering: Semaphore, media: String, attempted: AtomicBoolean, title: String, portrait: Boolean, bitmap: Bitmap?, region: CropRegion?): List<Unit> = targets.map { target ->
        scope.async {
            // If any job fails, awaitAll rethrows that failure.
            uploadToTarget(slots, target, controller, clip, originalSize, rendering, media, attempted, title, portrait, bitmap, region)
        }
    }.awaitAll()
