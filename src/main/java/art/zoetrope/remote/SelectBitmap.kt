/*
 * Loads a bitmap from the URI through PhotoImages using the controller's context.
 */
package art.zoetrope.remote

import android.graphics.Bitmap
import android.net.Uri

internal suspend fun PhotoController.selectBitmap(uri: Uri): Bitmap = PhotoImages.load(context, uri)
