/*
 * Fills a row with the action's "label" string as plain text. getString throws JSONException if
 * the label is missing.
 */
package art.zoetrope.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class AdminPageActionLabel(
    private val action: JSONObject,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(action.getString("label"))
    }
}
