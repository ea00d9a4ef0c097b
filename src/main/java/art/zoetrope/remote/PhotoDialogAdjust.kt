/*
 * Exposes the controller's adjust call as a no-argument callback.
 */
package art.zoetrope.remote

private class PhotoDialogAdjust(private val controller: PhotoController) : () -> Unit {
    override fun invoke() = controller.adjust()
}
