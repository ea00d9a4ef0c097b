package art.zoetrope.remote

import android.net.Uri
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * candidate.element must be set before this call, or a NullPointerException is thrown here.
 */
internal suspend fun PhotoController.loadVideoImport(uri: Uri, candidate: Ref.ObjectRef<File?>): VideoDraft = VideoImports.load(context, uri, candidate.element!!)
