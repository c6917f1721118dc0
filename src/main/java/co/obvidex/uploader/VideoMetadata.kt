/*
 * Holds the shared upload fields, with empty strings and Private visibility as defaults.
 */
package co.obvidex.uploader

data class VideoMetadata(
    val title: String = "",
    val description: String = "",
    val tags: String = "",
    val thumbnailPath: String = "",
    val visibility: Visibility = Visibility.Private,
)
