package art.zoetrope.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

private class AdminPageActionLabel(
    private val action: JSONObject,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Throws JSONException if the action has no label.
        Text(action.getString("label"))
    }
}
