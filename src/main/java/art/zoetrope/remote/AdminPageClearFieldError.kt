/*
 * Callback that asks controller to clear the error for the field whose "id" it holds.
 */
package art.zoetrope.remote

import org.json.JSONObject

internal class AdminPageClearFieldError(
    private val controller: AdminController,
    private val field: JSONObject,
) : () -> Unit {
    override fun invoke() {
        controller.clearFieldError(field.getString("id"))
    }
}
