/*
 * Crop rectangle in image pixels, as returned by CropPosition.region.
 */
package art.zoetrope.remote

data class CropRegion(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
)
