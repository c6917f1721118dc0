/*
 * Holds a page's id, name and access token.
 */
package co.obvidex.uploader

data class FacebookPage(
    val id: String,
    val name: String,
    val accessToken: String
) {
    val label: String
        get() {
            // A blank name falls back to the id, so id 7 yields "Page 7 - ID 7".
            return listOf(
                if (name.isBlank()) "Page $id" else name,
                "ID $id"
            ).joinToString(" - ")
        }
}
