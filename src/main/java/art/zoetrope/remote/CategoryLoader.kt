/*
 * Click handler that passes the category's "id" string to admin.load when invoked.
 */
package art.zoetrope.remote

import org.json.JSONObject

internal class CategoryLoader(
    private val admin: AdminController,
    private val category: JSONObject,
) : () -> Unit {
    override fun invoke() {
        admin.load(category.getString("id"))
    }
}
