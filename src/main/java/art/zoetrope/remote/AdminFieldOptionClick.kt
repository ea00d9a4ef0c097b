package art.zoetrope.remote

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Tapping an option writes its value into the draft, then closes the menu, so one tap selects and
 * dismisses.
 */
private class AdminFieldOptionClick(
    private val option: JSONObject,
    private val draft: AdminDraft,
    private val id: String,
    private val onEdit: () -> Unit,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        adminFieldSet(
            draft = draft,
            id = id,
            onEdit = onEdit,
            value = option.getString("value"),
        )
        setAdminFieldMenu(menu = menu, value = false)
    }
}
