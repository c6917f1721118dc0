/*
 * Holds a content creator's id, legal name and typeOf value.
 */
package co.obvidex.uploader

data class ObvidexContentCreator(
    val id: String,
    val legalName: String,
    val typeOf: String
) {
    val label: String
        get() {
            // Uses legalName and ignores typeOf; a blank legalName gives "Content creator 9 - ID
            // 9".
            return listOf(
                if (legalName.isBlank()) "Content creator $id" else legalName,
                "ID $id"
            ).joinToString(" - ")
        }
}
