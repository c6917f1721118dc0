/*
 * Enumerates upload visibility choices, each labelled with its own name.
 */
package co.obvidex.uploader

enum class Visibility(val label: String) {
    Private("Private"),
    Unlisted("Unlisted"),
    Public("Public"),
    Scheduled("Scheduled"),
}
