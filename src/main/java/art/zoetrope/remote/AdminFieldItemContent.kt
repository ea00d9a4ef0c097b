/*
 * Renders one entry of a list of JSON options as a full-width button at least 48 dp tall, used as
 * a lazy list item by index. The click handler is an AdminFieldOptionClick built once per draft,
 * id, onEdit and option, and the button body is an AdminFieldOptionLabel that marks the option
 * matching value.
 */
package art.zoetrope.remote

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

private class AdminFieldItemContent(
    private val items: List<JSONObject>,
    private val draft: AdminDraft,
    private val id: String,
    private val onEdit: () -> Unit,
    private val menu: MutableState<Boolean>,
    private val value: String,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be within items, or the list lookup throws.
        val option = items[index]
        val onClick = remember(draft, id, onEdit, option) {
            AdminFieldOptionClick(option, draft, id, onEdit, menu)
        }
        TextButton(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
        ) {
            AdminFieldOptionLabel(option, value)(this)
        }
    }
}
