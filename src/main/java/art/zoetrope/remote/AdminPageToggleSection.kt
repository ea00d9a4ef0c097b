package art.zoetrope.remote

import androidx.compose.runtime.MutableState

internal class AdminPageToggleSection(
    private val id: String,
    private val expanded: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val state = expanded
        state.value = if (state.value == id) {
            null
        } else {
            id
        }
    }
}
