package art.zoetrope.remote

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * As a data class, equality compares every property, icon included.
 */
internal data class Action(
    val title: String,
    val command: String,
    val icon: ImageVector,
    val fields: Map<String, String> = emptyMap(),
    val enabled: Boolean = true,
    val primary: Boolean = false,
    val destructive: Boolean = false,
    val confirmation: String? = null,
)
