/*
 * Ends a video preview's Compose effect by removing its lifecycle observer first, then stopping
 * playback on the VideoView.
 */
package art.zoetrope.remote

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Detaches the lifecycle observer and stops the preview when disposed. */
private class VideoPreviewDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val view: VideoView,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        view.stopPlayback()
    }
}
