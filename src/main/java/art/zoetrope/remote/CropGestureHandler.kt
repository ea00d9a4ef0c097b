/*
 * Turns drag and pinch gestures on the crop view into a proposed crop position and hands it to
 * photoCropSet with the source, target and the three state holders. Gestures are ignored while the
 * controller is busy.
 */
package art.zoetrope.remote

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pans and zooms a photo inside its crop frame. */
internal class CropGestureHandler(
    private val controller: PhotoController,
    private val source: Bitmap,
    private val target: PhotoSize,
    private val zoom: MutableFloatState,
    private val centerX: MutableFloatState,
    private val centerY: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Pan and zoom may apply in the same event; rotation and centroid are ignored.
        detectTransformGestures(panZoomLock = false) { _, pan, gestureZoom, _ ->
            if (controller.busy) return@detectTransformGestures
            val region = photoCropPosition(zoom, centerX, centerY)
                .region(source.width, source.height, target.ratio)
            // Pan becomes a fraction of the source size: a 100 px drag on a 1000 px view, with a
            // 500 px region of a 2000 px source, lowers centerX by 0.025.
            photoCropSet(
                source,
                target,
                zoom,
                centerX,
                centerY,
                CropPosition(
                    zoom = zoom.floatValue * gestureZoom,
                    centerX = centerX.floatValue -
                        pan.x / size.width * region.width / source.width,
                    centerY = centerY.floatValue -
                        pan.y / size.height * region.height / source.height,
                ),
            )
        }
    }
}
