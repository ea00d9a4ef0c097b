/*
 * Builds the upload dialog that sends a chosen photo or video to a device, and the crop editor
 * that opens on top of it. PhotoDialog reads and writes fields on a PhotoController, which holds
 * the selection, crop position, name, busy and error state and upload results. Its buttons launch
 * a photo picker, a video picker or a camera capture into a cache file, and each result is handed
 * to the controller through select or selectVideo. Lifecycle observers resume and pause the
 * controller and stop video playback when the screen stops. When the controller sets cropOpen,
 * PhotoCrop shows the crop editor, which keeps zoom and center in three saveable float states,
 * changes them only through photoCropSet, and returns the final position with applyCrop.
 */
package art.zoetrope.remote

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.FilledTonalButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Full-screen dialog for one device or group, drawn entirely from the controller's state. Every
 * input is disabled while controller.busy is true, so nothing changes the selection during
 * preparation or upload.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoDialog(controller: PhotoController, close: () -> Unit) {
    // Used to build FileProvider URIs, find the cache directory and revoke URI grants for camera
    // captures.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Path of the pending camera capture, kept across recreation while the camera app is open.
    var pendingCapturePath by rememberSaveable { mutableStateOf<String?>(null) }
    // A null uri means the picker closed without a choice, so only a real selection reaches
    // controller.select.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) controller.select(uri)
    }
    // A second launcher with the same contract, so that video results go to selectVideo instead of
    // the photo path.
    val videoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) controller.selectVideo(uri)
    }
    // Reads and clears the pending path before anything else, so a later result cannot act on the
    // same file twice. If no path was saved, the result is ignored.
    val camera = rememberLauncherForActivityResult(PhotoCapture()) { saved ->
        val pendingFile = pendingCapturePath?.let(::File)
        pendingCapturePath = null
        if (pendingFile != null) {
            // Rebuilds the same content URI that was passed to the camera, using the same
            // authority, so the revoke below targets the URI the camera wrote to.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.files",
                pendingFile
            )
            // Drops any read or write grants on that URI, so the camera app keeps no access to the
            // file once the capture has finished, whether or not it succeeded.
            context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // The file is kept only if the camera reported success and left a non-empty file. A
            // cancelled capture leaves the empty file that createTempFile made, with length 0, so
            // it is deleted.
            if (saved && pendingFile.isFile && pendingFile.length() > 0L) {
                // Passes both the content URI and the backing file to the controller.
                controller.select(uri, pendingFile)
            } else {
                // Removes the unused capture file so failed or cancelled shots do not collect in
                // the cache.
                pendingFile.delete()
            }
        }
    }
    // Keyed on controller and lifecycle owner. If either changes, the old controller is paused and
    // its observer removed before the new one is registered.
    DisposableEffect(controller, lifecycleOwner) {
        // Ties the controller to the screen: ON_START resumes it and ON_STOP pauses it.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) controller.resume()
            if (event == Lifecycle.Event.ON_STOP) controller.pause()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // If the screen is already started when the effect runs, the controller is resumed at
        // once.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) controller.resume()
        // Pauses the controller before it leaves composition or is replaced by a new controller or
        // owner, then stops listening to the old lifecycle.
        onDispose {
            controller.pause()
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Back presses and outside taps are ignored while busy, so the dialog cannot close during a
    // prepare or upload.
    Dialog(
        onDismissRequest = { if (!controller.busy) close() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The platform default width is turned off, so the surface fills the whole window.
        Surface(Modifier.fillMaxSize()) {
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = {
                            Text(
                                "Upload ${if (controller.offersVideo) "Media" else "Photo"} · ${controller.device.name}"
                            )
                        },
                        actions = {
                            TextButton(onClick = close, enabled = !controller.busy) {
                                // The Close action is also disabled while busy, matching the
                                // dismiss rule above.
                                Text("Close")
                            }
                        }
                    )
                }
            ) { padding ->
                Box(
                    Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.TopCenter
                ) {
                    // The column is capped at 760 dp wide and scrolls. imePadding keeps the name
                    // field above the keyboard while it is being typed in.
                    Column(
                        Modifier
                            .widthIn(max = 760.dp)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .padding(20.dp)
                            .imePadding(),
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        // The hint names video only when the controller offers it.
                        Text(
                            if (controller.offersVideo) {
                                "Choose a photo to crop, or a square MP4 video to upload unchanged."
                            } else {
                                "Choose or take a photo, adjust its crop, then upload it to your Zoetrope."
                            }
                        )
                        // The two photo sources share the row equally, each at least 56 dp tall.
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            FilledTonalButton(
                                onClick = {
                                    try {
                                        // Any exception from launching the picker becomes a
                                        // message in controller.error instead of a crash.
                                        picker.launch(
                                            PickVisualMediaRequest(
                                                ActivityResultContracts.PickVisualMedia.ImageOnly
                                            )
                                        )
                                    } catch (exception: Exception) {
                                        // Shown in the error line near the bottom of the dialog.
                                        controller.error = "The photo picker is unavailable. Try enabling a photo or files app."
                                    }
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 56.dp),
                                enabled = !controller.busy
                            ) {
                                Text("Choose Photo")
                            }
                            // Creates the capture file before the camera opens, because the camera
                            // writes into a URI it is given.
                            FilledTonalButton(
                                onClick = {
                                    var file: File? = null
                                    try {
                                        // Capture files live in a photo_camera folder in the
                                        // cache. The result of mkdirs is not checked here; if the
                                        // folder cannot be made, createTempFile throws and the
                                        // catch below handles it.
                                        val directory = File(context.cacheDir, "photo_camera").apply {
                                            mkdirs()
                                        }
                                        // createTempFile gives a unique, empty file named
                                        // capture-<random>.jpg, so two captures never share a
                                        // file.
                                        file = File.createTempFile("capture-", ".jpg", directory)
                                        // The authority must be the package name plus ".files",
                                        // the same as in the result callback; getUriForFile throws
                                        // if no provider with that authority covers the cache
                                        // folder.
                                        val uri = FileProvider.getUriForFile(
                                            context,
                                            "${context.packageName}.files",
                                            file
                                        )
                                        // The path is saved before launch because the result
                                        // callback finds the file only through this saveable
                                        // state, even if the activity was recreated meanwhile.
                                        pendingCapturePath = file.absolutePath
                                        camera.launch(uri)
                                    } catch (exception: Exception) {
                                        // file is still null if createTempFile threw; otherwise
                                        // the unused file is deleted and the pending path cleared
                                        // so the callback has nothing to act on.
                                        file?.delete()
                                        pendingCapturePath = null
                                        controller.error = "The camera could not open. You can choose an existing photo instead."
                                    }
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 56.dp),
                                enabled = !controller.busy
                            ) {
                                Text("Take Photo")
                            }
                        }
                        // The video picker and its limits show only when the controller offers
                        // video.
                        if (controller.offersVideo) {
                            FilledTonalButton(
                                onClick = {
                                    try {
                                        // SingleMimeType limits the picker to video/mp4 files.
                                        videoPicker.launch(
                                            PickVisualMediaRequest(
                                                ActivityResultContracts.PickVisualMedia.SingleMimeType("video/mp4")
                                            )
                                        )
                                    } catch (exception: Exception) {
                                        controller.error = "The video picker is unavailable. Try enabling a photo or files app."
                                    }
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 56.dp)
                                    .testTag("choose-video"),
                                enabled = !controller.busy
                            ) {
                                Text("Choose Square MP4")
                            }
                            // States the limits to the user; this composable does not check them
                            // itself.
                            Text(
                                "LCD Zoetropes · Square MP4 · Under 50 MB · No cropping",
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // Copied into a local so that the null check smart-casts for the uses
                        // below.
                        val draftVideo = controller.video
                        if (draftVideo != null) {
                            VideoUploadPreview(video = draftVideo)
                            // Example: durationMs 12500 shows "12.5 s", and a 3,456,789-byte file
                            // shows "3.5 MB" in decimal megabytes. Locale.ROOT keeps a dot as the
                            // decimal mark on every device.
                            Text(
                                "${draftVideo.width} × ${draftVideo.height} · ${draftVideo.durationMs / 1_000.0} s · ${"%.1f".format(Locale.ROOT, draftVideo.file.length() / 1_000_000.0)} MB"
                            )
                            // Calls controller.discard on the video draft.
                            TextButton(onClick = controller::discard, enabled = !controller.busy) {
                                Text("Use Different Photo")
                            }
                        }
                        // Shows the controller's preview bitmap only when one exists, scaled to
                        // fit within 320 dp of height.
                        controller.preview?.let {
                            Image(
                                bitmap = it.asImageBitmap(),
                                contentDescription = "Cropped photo",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(max = 320.dp)
                                    .testTag("cropped-photo"),
                                contentScale = ContentScale.Fit
                            )
                        }
                        // Crop controls appear only once a source photo is loaded.
                        if (controller.source != null) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                OutlinedButton(
                                    onClick = controller::discard,
                                    modifier = Modifier.weight(1f),
                                    enabled = !controller.busy
                                ) {
                                    Text("Change Photo")
                                }
                                // Calls controller.adjust for the loaded photo.
                                TextButton(onClick = controller::adjust, enabled = !controller.busy) {
                                    Text("Edit Crop")
                                }
                            }
                        }
                        // Each keystroke goes straight into controller.name. The label switches to
                        // "Video name" while a video draft exists.
                        OutlinedTextField(
                            value = controller.name,
                            onValueChange = { controller.name = it },
                            label = {
                                Text(if (controller.video != null) "Video name" else "Image / person name")
                            },
                            supportingText = { Text("Optional") },
                            singleLine = true,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("photo-name"),
                            enabled = !controller.busy
                        )
                        // The People switch is shown only for photos, not for video drafts.
                        if (controller.video == null) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text("People")
                                    Text(
                                        "Make this person available for portraits.",
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                                Switch(
                                    checked = controller.people,
                                    onCheckedChange = { controller.people = it },
                                    modifier = Modifier.testTag("photo-people"),
                                    enabled = !controller.busy
                                )
                            }
                        }
                        // Shown when the controller is in demo mode.
                        if (controller.demo) {
                            Text("Demo · You can preview media. Nothing will be sent.")
                        }
                        // Group devices get a note on how the media is sent to each member, worded
                        // for video or photo.
                        if (controller.device.isGroup) {
                            Text(
                                if (controller.video != null) {
                                    "The original video goes to each available LCD member. Unsupported, offline or busy frames are skipped."
                                } else {
                                    "The same crop goes to each available member. Offline or busy frames are skipped."
                                },
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // Whether upload is allowed comes entirely from controller.canUpload, so
                        // this button does not check busy or selection itself.
                        Button(
                            onClick = controller::upload,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 56.dp)
                                .testTag("upload-photo"),
                            enabled = controller.canUpload
                        ) {
                            // The icon has no content description because the text beside it
                            // already names the action.
                            Icon(Icons.Default.CloudUpload, null)
                            Spacer(Modifier.width(8.dp))
                            Text(if (controller.device.isGroup) "Upload to Group" else "Upload")
                        }
                        // Shows progress for as long as the controller is busy.
                        if (controller.busy) {
                            LinearProgressIndicator(Modifier.fillMaxWidth())
                            Text("Preparing or uploading…")
                        }
                        // The latest error message, if any, in the theme's error color.
                        controller.error?.let {
                            Text(it, color = MaterialTheme.colorScheme.error)
                        }
                        // A non-error message is shown through Notice.
                        controller.message?.let { Notice(it) }
                        // One line per record, giving the member name and its message.
                        controller.records.forEach { record ->
                            Text(
                                "${record.memberName} · ${record.message}",
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        // Appears while controller.pending is true. The button is disabled during
                        // a check, so repeated taps cannot start overlapping checks.
                        if (controller.pending) {
                            OutlinedButton(
                                onClick = controller::check,
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !controller.busy && !controller.checking
                            ) {
                                // The label shows that a check is running.
                                Text(if (controller.checking) "Checking…" else "Check Upload Status")
                            }
                        }
                        // Per-member results are listed only for groups that have any.
                        if (controller.device.isGroup && controller.device.batchResults.isNotEmpty()) {
                            Text("Group Results", style = MaterialTheme.typography.titleMedium)
                            // Each result shows name and state on one line and its message on the
                            // next.
                            controller.device.batchResults.forEach { result ->
                                Text(
                                    "${result.name} · ${result.state}\n${result.message}",
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }
            }
        }
    }
    // Called after the upload dialog, outside its content, so the crop dialog opens as a separate
    // window on top of it.
    if (controller.cropOpen) PhotoCrop(controller)
}

/**
 * Shows a square preview of the video draft, with a thumbnail until the user starts playback.
 */
@Composable
private fun VideoUploadPreview(video: VideoDraft) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the file, so a new draft starts stopped even if the last one was playing.
    var playing by remember(video.file) { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A black square of at most 320 dp; a non-square video is fitted inside it.
        Box(
            Modifier
                .sizeIn(maxWidth = 320.dp, maxHeight = 320.dp)
                .fillMaxWidth()
                .aspectRatio(1f)
                .background(Color.Black)
        ) {
            // While stopped, only the thumbnail bitmap is drawn and no player exists.
            if (!playing) {
                Image(
                    bitmap = video.thumbnail.asImageBitmap(),
                    contentDescription = "Video preview",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            } else {
                // Keying on the file gives each file its own VideoView and cleanup effect, so a
                // new draft never reuses an old player.
                key(video.file) {
                    // The view is remembered, so recomposition keeps the same player instead of
                    // building a new one.
                    val videoView = remember {
                        VideoView(context).apply {
                            setVideoURI(Uri.fromFile(video.file))
                            // Playback starts only if the screen is still started when loading
                            // ends, so a video that finishes preparing after the app went to the
                            // background stays paused.
                            setOnPreparedListener {
                                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                                    start()
                                }
                            }
                            // At the end of the video, playing turns false, which removes the view
                            // and runs the cleanup below.
                            setOnCompletionListener { playing = false }
                            // Returning true marks the error as handled, so VideoView shows no
                            // dialog of its own; the preview just falls back to the thumbnail.
                            setOnErrorListener { _, _, _ ->
                                playing = false
                                true
                            }
                        }
                    }
                    // The factory returns the remembered view instead of making a new one.
                    AndroidView(
                        factory = { videoView },
                        modifier = Modifier.fillMaxSize()
                    )
                    // Stopping the screen sets playing to false, which takes this block out of
                    // composition and runs onDispose.
                    DisposableEffect(videoView, lifecycle) {
                        val observer = LifecycleEventObserver { _, event ->
                            if (event == Lifecycle.Event.ON_STOP) playing = false
                        }
                        lifecycle.addObserver(observer)
                        onDispose {
                            lifecycle.removeObserver(observer)
                            // Stops the player when the block leaves composition, whether by the
                            // button, the end of the video, an error or the screen stopping.
                            videoView.stopPlayback()
                        }
                    }
                }
            }
        }
        // Toggles between thumbnail and player; the icon and label follow the state.
        TextButton(onClick = { playing = !playing }) {
            Icon(if (playing) Icons.Default.Stop else Icons.Default.PlayArrow, null)
            Spacer(Modifier.width(8.dp))
            Text(if (playing) "Stop Preview" else "Play Preview")
        }
    }
}

/** The crop position that PhotoCrop's state holds. */
internal fun photoCropPosition(zoom: MutableFloatState, centerX: MutableFloatState, centerY: MutableFloatState) =
    CropPosition(zoom.floatValue, centerX.floatValue, centerY.floatValue)

/**
 * Every crop change goes through here: the requested position is clamped against the source size
 * and the output ratio by CropPosition.clamped, and the three states are then written from that
 * result, so the editor's state comes only from clamped values.
 */
internal fun photoCropSet(
    source: Bitmap, size: PhotoSize, zoom: MutableFloatState, centerX: MutableFloatState, centerY: MutableFloatState, position: CropPosition
) {
    val clamped = position.clamped(source.width, source.height, size.ratio)
    zoom.floatValue = clamped.zoom
    centerX.floatValue = clamped.centerX
    centerY.floatValue = clamped.centerY
}

/**
 * Crop editor drawn over the upload dialog. The crop stays local until Done, and Cancel or dismiss
 * closes without applying.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PhotoCrop(controller: PhotoController) {
    // Draws nothing if the controller has no source bitmap or output size.
    val source = controller.source ?: return
    val size = controller.size ?: return
    // The bitmap is converted once for each source instead of on every frame.
    val image = remember(source) { source.asImageBitmap() }
    // The three states survive recreation and reset to controller.position whenever sourceVersion
    // changes, so a new or rotated source starts from the controller's position instead of an old
    // crop.
    val zoomState = rememberSaveable(controller.sourceVersion) { mutableFloatStateOf(controller.position.zoom) }
    val centerXState = rememberSaveable(controller.sourceVersion) { mutableFloatStateOf(controller.position.centerX) }
    val centerYState = rememberSaveable(controller.sourceVersion) { mutableFloatStateOf(controller.position.centerY) }
    val zoom by zoomState
    // position() reads the current states, and set() writes them back through the clamping helper.
    fun position() = photoCropPosition(zoomState, centerXState, centerYState)
    fun set(position: CropPosition) = photoCropSet(source, size, zoomState, centerXState, centerYState, position)

    // Dismissing closes the editor without applying the crop, and is ignored while busy.
    Dialog(
        onDismissRequest = { if (!controller.busy) controller.cropOpen = false },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(Modifier.fillMaxSize()) {
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = { Text("Crop Photo") },
                        navigationIcon = {
                            TextButton(
                                onClick = { controller.cropOpen = false },
                                enabled = !controller.busy
                            ) { Text("Cancel") }
                        },
                        actions = {
                            TextButton(
                                onClick = { controller.applyCrop(position()) },
                                enabled = !controller.busy
                            ) { Text("Done") }
                        }
                    )
                }
            ) { padding ->
                Column(
                    Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Measures the free space, so the crop frame can be as large as possible at
                    // the output ratio.
                    BoxWithConstraints(
                        Modifier.weight(1f).fillMaxWidth(),
                        contentAlignment = Alignment.Center
                    ) {
                        // The ratio is width over height. Example: ratio 2 with 360 × 150 dp free
                        // gives min(360, 300) = 300 dp wide and 150 dp tall; ratio 1 with 360 ×
                        // 500 dp gives a 360 dp square.
                        val cropWidth = minOf(maxWidth, maxHeight * size.ratio)
                        val cropHeight = cropWidth / size.ratio
                        val canvasModifier = Modifier
                            .size(cropWidth, cropHeight)
                            .background(Color.Black)
                            .border(1.dp, Color.White)
                            .testTag("crop-canvas")
                        // The gesture handler gets the same states, so drags and pinches change
                        // what onDraw reads. onDraw maps the crop region onto the canvas, rounding
                        // and clamping the source rectangle so it stays inside the bitmap and is
                        // at least one pixel. Example: on a 1000-pixel-wide source, a left of
                        // 999.6 rounds to 1000, is clamped to 999, and the width is then limited
                        // to 1.
                        Canvas(
                            modifier = canvasModifier.pointerInput(
                                source, size, CropGestureHandler(controller, source, size, zoomState, centerXState, centerYState)
                            ),
                            onDraw = {
                                val region = position().region(source.width, source.height, size.ratio)
                                val left = region.left.roundToInt().coerceIn(0, source.width - 1)
                                val top = region.top.roundToInt().coerceIn(0, source.height - 1)
                                drawImage(
                                    image,
                                    srcOffset = IntOffset(left, top),
                                    srcSize = IntSize(
                                        region.width.roundToInt().coerceIn(1, source.width - left),
                                        region.height.roundToInt().coerceIn(1, source.height - top)
                                    ),
                                    dstSize = IntSize(this.size.width.roundToInt(), this.size.height.roundToInt())
                                )
                                // Rule-of-thirds guides
                                for (line in 1 until 3) {
                                    // Guide lines at one and two thirds: on a 300-pixel-wide
                                    // canvas, x is 100 and then 200.
                                    val x = this.size.width * line / 3f
                                    drawLine(
                                        Color.White.copy(alpha = 0.4f),
                                        Offset(x, 0f),
                                        Offset(x, this.size.height)
                                    )
                                    // The same split across the height gives the horizontal
                                    // guides.
                                    val y = this.size.height * line / 3f
                                    drawLine(
                                        Color.White.copy(alpha = 0.4f),
                                        Offset(0f, y),
                                        Offset(this.size.width, y)
                                    )
                                }
                            }
                        )
                    }
                    // Zoom controls, capped at 700 dp wide.
                    Row(
                        Modifier.widthIn(max = 700.dp).fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Steps zoom out by 0.25. The button is disabled at zoom 1 or below, and
                        // set clamps the result in any case.
                        IconButton(
                            onClick = {
                                set(position().copy(zoom = zoom - .25f))
                            },
                            enabled = !controller.busy && zoom > 1f
                        ) { Icon(Icons.Default.Remove, "Zoom out") }
                        // The slider covers zoom 1 to 5, and each move goes through set, so center
                        // and zoom are clamped together.
                        Slider(
                            value = zoom,
                            onValueChange = {
                                set(position().copy(zoom = it))
                            },
                            valueRange = 1f..5f,
                            enabled = !controller.busy,
                            modifier = Modifier
                                .weight(1f)
                                .testTag("crop-zoom")
                        )
                        // Steps zoom in by 0.25, disabled once zoom reaches 5.
                        IconButton(
                            onClick = {
                                set(position().copy(zoom = zoom + .25f))
                            },
                            enabled = !controller.busy && zoom < 5f
                        ) { Icon(Icons.Default.Add, "Zoom in") }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Rotation is done by the controller; the local crop state is keyed on
                        // sourceVersion.
                        TextButton(
                            onClick = controller::rotate,
                            enabled = !controller.busy
                        ) { Text("Rotate") }
                        // Reset goes back to a default CropPosition, clamped like any other
                        // change.
                        TextButton(
                            onClick = { set(CropPosition()) },
                            enabled = !controller.busy
                        ) { Text("Reset") }
                    }
                    // Usage hint for the gestures and the slider.
                    Text(
                        "Drag to position the photo. Pinch or use the slider to zoom.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Shows the output size in pixels that the crop is made for.
                    Text(
                        "${size.width} × ${size.height}",
                        style = MaterialTheme.typography.labelSmall
                    )
                    // Errors from the controller also show inside the crop editor.
                    controller.error?.let {
                        Text(it, color = MaterialTheme.colorScheme.error)
                    }
                    // A progress bar shows while the controller is busy, for example after Done.
                    if (controller.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
        }
    }
}
