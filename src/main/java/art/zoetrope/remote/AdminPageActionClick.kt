/*
 * Handles a tap on a card action. An action with a non-blank "confirmation" is stored in confirm
 * as the card-action pair instead of running. Any other action, including one with no confirmation
 * key, because optString gives "", goes straight to admin.submit.
 */
package art.zoetrope.remote

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class AdminPageActionClick(
    private val action: JSONObject,
    private val card: JSONObject,
    private val admin: AdminController,
    private val confirm: MutableState<Pair<JSONObject, JSONObject>?>,
) : () -> Unit {
    override fun invoke() {
        val confirmation = action.optString("confirmation")
        if (confirmation.isNotBlank()) {
            confirm.value = card to action
        } else {
            admin.submit(
                card = card,
                action = action,
            )
        }
    }
}
