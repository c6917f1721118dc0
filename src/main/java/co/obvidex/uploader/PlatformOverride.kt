/*
 * Per-platform metadata override, defaulting to disabled, empty texts and no visibility.
 */
package co.obvidex.uploader

data class PlatformOverride(
    val enabled: Boolean = false,
    val title: String = "",
    val description: String = "",
    val tags: String = "",
    val visibility: Visibility? = null,
)
