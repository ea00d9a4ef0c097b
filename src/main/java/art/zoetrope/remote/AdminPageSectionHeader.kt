/*
 * Draws a collapsible section header with the card title, plus a trailing bullet while draft.dirty
 * is true, then an arrow icon. The open section is read from expanded, which holds a single id or
 * null. So at most one header at a time shows the open state.
 */
package art.zoetrope.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.json.JSONObject

internal class AdminPageSectionHeader(
    private val card: JSONObject,
    private val draft: AdminDraft,
    private val id: String,
    private val expanded: MutableState<String?>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) = with(scope) {
        Text(
            text = card.getString("title") + if (draft.dirty) " •" else "",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
        )
        Icon(
            imageVector = if (expanded.value == id) {
                Icons.Default.ExpandLess
            } else {
                Icons.Default.ExpandMore
            },
            contentDescription = null,
        )
    }
}
