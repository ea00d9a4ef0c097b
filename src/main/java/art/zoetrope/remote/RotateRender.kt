/*
 * Passes the bitmap to PhotoImages.rotate and returns its result.
 */
package art.zoetrope.remote

import android.graphics.Bitmap

internal suspend fun rotateRender(bitmap: Bitmap): Bitmap = PhotoImages.rotate(bitmap)
