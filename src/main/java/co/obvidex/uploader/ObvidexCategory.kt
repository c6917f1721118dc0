/*
 * Holds a category's id and name.
 */
package co.obvidex.uploader

data class ObvidexCategory(
    val id: String,
    val name: String
) {
    val label: String
        get() {
            // Rebuilt on each read; a blank name gives "Category 3 - ID 3".
            return listOf(
                if (name.isBlank()) "Category $id" else name,
                "ID $id"
            ).joinToString(" - ")
        }
}
