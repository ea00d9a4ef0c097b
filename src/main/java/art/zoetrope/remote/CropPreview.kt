/*
 * Renders a crop preview by passing bitmap, region and target to PhotoImages.preview.
 */
package art.zoetrope.remote

import android.graphics.Bitmap

internal suspend fun cropPreview(bitmap: Bitmap, region: CropRegion, target: PhotoSize): Bitmap =
    PhotoImages.preview(bitmap, region, target)
