/*
 * Holds a channel's id, name, description and category id.
 */
package co.obvidex.uploader

data class ObvidexChannel(
    val id: String,
    val name: String,
    val description: String,
    val categoryId: String
) {
    val label: String
        get() {
            // Only name and id feed the label; a whitespace-only name yields "Channel 5 - ID 5".
            return listOf(
                if (name.isBlank()) "Channel $id" else name,
                "ID $id"
            ).joinToString(" - ")
        }
}
