/*
 * Immutable record of one upload request sent to one platform; since every field is a val, any
 * change to state, progress or attempts needs copy().
 */
package co.obvidex.uploader

import java.time.Instant
import java.util.UUID

/**
 * Defaults give a random UUID id, Queued state with message "Queued", zero progress and attempts,
 * and creation time in epoch seconds.
 */
data class UploadJob(
    val id: String = UUID.randomUUID().toString(),
    val platform: UploadPlatform,
    val request: UploadVideoRequest,
    val state: JobState = JobState.Queued,
    val progress: Float = 0f,
    val message: String = "Queued",
    val videoUrl: String = "",
    val attempts: Int = 0,
    val createdAt: Long = Instant.now().epochSecond,
)
