/*
 * Holds fixed Compose content as lambda values on a singleton object, so each lambda is built once
 * when the object is first used and the same instance is handed to every caller on every
 * recomposition. The values with a RowScope receiver fit row-shaped slots such as the content of a
 * Material 3 Button. The values without a receiver fit any plain composable slot. None of them
 * reads state, so their output never changes after creation.
 */
package art.zoetrope.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Static button, label and icon contents shared by the photo and crop screens.
internal object ComposableSingletonsPhotoUiKt {

    internal val doneButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Done")
    }

    /**
     * The icon buttons share one layout: an icon, an 8 dp horizontal gap, then the label. The
     * icon's contentDescription is null because the Text beside it already names the action for
     * accessibility services, so a description would be read twice.
     */
    internal val choosePhotoButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.PhotoLibrary,
            contentDescription = null,
        )
        Spacer(
            modifier = Modifier.width(8.dp),
        )
        Text(text = "Choose Photo")
    }

    internal val takePhotoButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.PhotoCamera,
            contentDescription = null,
        )
        Spacer(
            modifier = Modifier.width(8.dp),
        )
        Text(text = "Take Photo")
    }

    internal val chooseVideoButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.VideoLibrary,
            contentDescription = null,
        )
        Spacer(
            modifier = Modifier.width(8.dp),
        )
        Text(text = "Choose Video")
    }

    /**
     * Removal and confirmation actions carry a text label only, with no icon or spacer.
     */
    internal val removeVideoButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Remove Video")
    }

    internal val adjustCropButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Crop,
            contentDescription = null,
        )
        Spacer(
            modifier = Modifier.width(8.dp),
        )
        Text(text = "Adjust Crop")
    }

    internal val removePhotoButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Remove Photo")
    }

    /**
     * This has no RowScope receiver, so it can fill any composable slot, not only row content.
     */
    internal val characterCountText: @Composable () -> Unit = {
        Text(text = "1–120 characters")
    }

    internal val cropPhotoTitle: @Composable () -> Unit = {
        Text(text = "Crop Photo")
    }

    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val applyCropButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Apply Crop")
    }

    /**
     * The zoom icons stand alone with no text label, so each sets its own contentDescription to
     * give accessibility services something to read.
     */
    internal val zoomOutIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ZoomOut,
            contentDescription = "Zoom out",
        )
    }

    internal val zoomInIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ZoomIn,
            contentDescription = "Zoom in",
        )
    }

    /**
     * Rotate follows the same icon, gap and label pattern as the other icon buttons.
     */
    internal val rotateButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.RotateRight,
            contentDescription = null,
        )
        Spacer(
            modifier = Modifier.width(8.dp),
        )
        Text(text = "Rotate")
    }

    internal val resetCropButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Reset Crop")
    }
}
