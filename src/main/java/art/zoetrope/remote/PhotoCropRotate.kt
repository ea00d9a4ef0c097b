/*
 * Exposes the controller's rotate call as a no-argument callback.
 */
package art.zoetrope.remote

private class PhotoCropRotate(
    private val controller: PhotoController,
) : () -> Unit {
    override fun invoke() = controller.rotate()
}
