/*
 * Encodes through PhotoImages.jpeg; a null bitmap or region throws NullPointerException.
 */
package art.zoetrope.remote

import android.graphics.Bitmap

internal suspend fun jpegEncode(bitmap: Bitmap?, region: CropRegion?, config: PhotoConfig): ByteArray =
    PhotoImages.jpeg(bitmap!!, region!!, config)
