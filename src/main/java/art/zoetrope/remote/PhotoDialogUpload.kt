/*
 * Exposes the controller's upload call as a no-argument callback.
 */
package art.zoetrope.remote

private class PhotoDialogUpload(private val controller: PhotoController) : () -> Unit {
    override fun invoke() = controller.upload()
}
