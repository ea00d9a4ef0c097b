/*
 * Keeps a saved id order in step with the valid ids, and moves one id to a clamped position.
 */
package art.zoetrope.remote

object HomeOrder {
    /**
     * Stale ids are dropped and new ones appended, so [b,x] with valid [a,b] gives [b,a].
     */
    fun normalized(order: List<String>, valid: List<String>): List<String> =
        (order.filter(valid::contains) + valid).distinct()

    fun moved(order: List<String>, id: String, target: Int): List<String> = order.toMutableList().also { list ->
        val from = list.indexOf(id).takeIf { it >= 0 } ?: return@also
        list.removeAt(from)
        // The target is clamped after removal, so 99 in a three-item list appends.
        list.add(target.coerceIn(0, list.size), id)
    }
}
