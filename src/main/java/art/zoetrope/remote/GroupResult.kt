/*
 * Holds one member's outcome of a group action, by id and name.
 */
package art.zoetrope.remote

data class GroupResult(val id: String, val name: String, val state: String, val message: String)
