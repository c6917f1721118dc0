/*
 * Holds one upload job's record: platform, title, file, state, video URL, message and creation
 * time.
 */
package co.obvidex.uploader

data class HistoryEntry(
    val id: String,
    val platform: UploadPlatform,
    val title: String,
    val filePath: String,
    val state: JobState,
    val videoUrl: String,
    val message: String,
    val createdAt: Long
) {
    companion object
}
