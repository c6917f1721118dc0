/*
 * Bundles a video file with shared metadata, an optional per-platform override and destination
 * identifiers, and resolves the effective title, description, tags and visibility once, when the
 * request is constructed.
 */
package co.obvidex.uploader

import java.io.File

data class UploadVideoRequest(
    val videoFile: File,
    val metadata: VideoMetadata,
    val platformOverride: PlatformOverride = PlatformOverride(),
    val obvidexContentCreatorId: String = "",
    val obvidexChannelId: String = "",
    val obvidexCategoryId: String = "",
    val obvidexCategoryLabel: String = "",
    val facebookPageId: String = "",
    val facebookPageName: String = "",
    val youtubeCategoryId: String = "22",
) {
    // An enabled override wins over the shared metadata when its value is not blank.
    val effectiveTitle: String =
        platformOverride.title.takeIf { platformOverride.enabled && it.isNotBlank() }
            ?: metadata.title.ifBlank { defaultVideoTitle(videoFile) }

    /**
     * Falls back to metadata.description even when that is blank; unlike the title, there is no
     * file-based default.
     */
    val effectiveDescription: String =
        platformOverride.description.takeIf { platformOverride.enabled && it.isNotBlank() }
            ?: metadata.description

    val effectiveTags: String =
        platformOverride.tags.takeIf { platformOverride.enabled && it.isNotBlank() }
            ?: metadata.tags

    /**
     * There is no blank check here, so an enabled override always supplies its own visibility.
     */
    val effectiveVisibility: Visibility =
        platformOverride.visibility.takeIf { platformOverride.enabled } ?: metadata.visibility
}
