/*
 * Cleanup for a disposable effect: on disposal it removes the lifecycle observer first, then
 * pauses the admin controller.
 */
package art.zoetrope.remote

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class AdminLifecycleDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val admin: AdminController,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        admin.pause()
    }
}
