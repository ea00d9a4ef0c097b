/*
 * Draws one option's label inside a row. A check icon and an 8 dp gap appear only when the
 * option's value equals the current value, and the label text takes the remaining width.
 */
package art.zoetrope.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class AdminFieldOptionLabel(
    private val option: JSONObject,
    private val value: String,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        with(scope) {
            // This is exact string equality, so "a" and "A" do not match. getString throws
            // JSONException when the option has no "value" key.
            if (option.getString("value") == value) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                )
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text(
                text = option.getString("label"),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Start,
            )
        }
    }
}
