/*
 * When the Compose effect is disposed, pauses the photo controller and then removes the lifecycle
 * observer from its owner, so it gets no more events.
 */
package art.zoetrope.remote

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class PhotoDialogDisposable(
    private val controller: PhotoController,
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        controller.pause()
        owner.lifecycle.removeObserver(observer)
    }
}
