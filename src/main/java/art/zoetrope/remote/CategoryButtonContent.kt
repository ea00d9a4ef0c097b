/*
 * Draws the body of a category button: a 28dp icon chosen from the category's "id" sits above its
 * centred "title", stacked in a column with 8dp spacing.
 */
package art.zoetrope.remote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class CategoryButtonContent(
    private val category: JSONObject,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The RowScope is not used; the column is the row's only child, so the icon and title stay
        // centred together.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null content description marks the icon as decorative, so accessibility services
            // read only the title.
            Icon(categoryIcon(category.getString("id")), null, Modifier.size(28.dp))
            Text(category.getString("title"), textAlign = TextAlign.Center)
        }
    }
}
