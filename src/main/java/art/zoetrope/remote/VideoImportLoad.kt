package art.zoetrope.remote

import android.net.Uri
import java.io.File

/**
 * Copies the picked video into file through the controller's context.
 */
internal suspend fun PhotoController.loadVideoImport(uri: Uri, file: File): VideoDraft = VideoImports.load(context, uri, file)
