package art.zoetrope.remote

import androidx.compose.runtime.MutableState

private class AdminPageToggleSection(
    private val id: String,
    private val expanded: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val state = expanded
        setAdminPageExpanded(
            state,
            if (adminPageExpanded(state) == id) {
                null
            } else {
                id
            },
        )
    }
}
