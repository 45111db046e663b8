/*
 * Holds an Item as JSON beside its id and owner.
 */
package cn.velsanix.planner

data class Stored(
    val id: String,
    val owner: String,
    val content: String
) {
    fun read(): Item {
        // This row's owner always overrides whatever owner the JSON carries.
        return json.fromJson(content, Item::class.java).copy(owner = owner)
    }
}
