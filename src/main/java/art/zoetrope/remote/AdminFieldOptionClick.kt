/*
 * Click handler for one option: stores the option's "value" string in draft under id, calls
 * onEdit, then closes the menu by setting it to false.
 */
package art.zoetrope.remote

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class AdminFieldOptionClick(
    private val option: JSONObject,
    private val draft: AdminDraft,
    private val id: String,
    private val onEdit: () -> Unit,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        draft.set(id, option.getString("value"))
        onEdit()
        menu.value = false
    }
}
