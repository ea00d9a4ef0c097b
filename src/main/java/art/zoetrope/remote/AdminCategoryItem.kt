/*
 * Draws one cell of the admin category grid: a full-width tonal button, at least 108dp tall, built
 * from the JSONObject at the given index, which calls admin.load when clicked.
 */
package art.zoetrope.remote

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.json.JSONObject

private class AdminCategoryItem(
    private val items: List<Any?>,
    private val admin: AdminController,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The cast throws if the item is not a JSONObject, and getString throws if "id" is
        // missing.
        val category = items[index] as JSONObject
        FilledTonalButton(
            onClick = remember(admin, category) { CategoryLoader(admin, category) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 108.dp)
                .testTag("admin-category-${category.getString("id")}"),
            enabled = !admin.busy,
            shape = MaterialTheme.shapes.large,
            content = CategoryButtonContent(category),
        )
    }
}
