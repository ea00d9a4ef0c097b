/*
 * Exposes the controller's discard call as a no-argument callback.
 */
package art.zoetrope.remote

private class PhotoDialogDiscard(private val controller: PhotoController) : () -> Unit {
    override fun invoke() = controller.discard()
}
