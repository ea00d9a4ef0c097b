/*
 * Exposes the controller's check call as a no-argument callback.
 */
package art.zoetrope.remote

private class PhotoDialogCheck(private val controller: PhotoController) : () -> Unit {
    override fun invoke() = controller.check()
}
