/*
 * Opens this section by storing its id in expanded, replacing any other open id. If it is already
 * open, it resets to null instead.
 */
package art.zoetrope.remote

import androidx.compose.runtime.MutableState

internal class AdminPageToggleSection(
    private val id: String,
    private val expanded: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = if (expanded.value == id) {
            null
        } else {
            id
        }
    }
}
