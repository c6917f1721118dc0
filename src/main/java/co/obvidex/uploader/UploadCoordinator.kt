/*
 * Runs one upload job through authorization and then upload, pushing each job state change to the
 * caller's update callback on the main dispatcher. The last state is also recorded through
 * onHistory. The uploader is chosen from a per-platform map. An auth failure, the upload result,
 * cancellation and any other exception each end in one final state that is both emitted and saved.
 */
package co.obvidex.uploader

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class UploadCoordinator(
    private val config: AppConfig,
    private val onHistory: (HistoryEntry) -> Unit,
) {
    /**
     * One uploader per platform, built once per coordinator. A platform missing from the map makes
     * getValue in run throw before any state is emitted.
     */
    private val uploaders: Map<UploadPlatform, PlatformUploader> = mapOf(
        UploadPlatform.Obvidex to ObvidexUploader(config),
        UploadPlatform.YouTube to YouTubeUploader(config),
        UploadPlatform.Facebook to FacebookUploader(config),
        UploadPlatform.Rumble to RumbleUploader(),
    )

    suspend fun run(job: UploadJob, control: UploadControl, update: (UploadJob) -> Unit) {
        // Job updates are always delivered on the main thread.
        suspend fun emit(updated: UploadJob) {
            withContext(Dispatchers.Main) {
                update(updated)
            }
        }

        val uploader = uploaders.getValue(job.platform)
        // Each run counts as a new attempt, so retrying a job with attempts 1 starts it at 2.
        var current = job.copy(state = JobState.Authorizing, message = "Checking account", attempts = job.attempts + 1)
        try {
            emit(current)
            val auth = uploader.authorize()
            if (!auth.ok) {
                // An auth failure on Rumble is marked Blocked; on every other platform it is
                // marked Failed.
                current = current.copy(
                    state = if (job.platform == UploadPlatform.Rumble) JobState.Blocked else JobState.Failed,
                    message = auth.message,
                )
                emit(current)
                save(current)
                return
            }
            current = current.copy(state = JobState.Uploading, message = "Starting upload")
            emit(current)
            // The paused flag is read on each progress report. While paused, progress still
            // updates but the state and message show Paused.
            val result = uploader.upload(current.request, control) { progress ->
                current = current.copy(
                    state = if (control.paused) JobState.Paused else JobState.Uploading,
                    progress = progress.percent,
                    message = if (control.paused) "Paused" else progress.message,
                )
                emit(current)
            }
            current = if (result.ok) {
                // Success forces progress to 1f, whatever the last report said.
                current.copy(state = JobState.Complete, progress = 1f, message = result.message, videoUrl = result.videoUrl)
            } else {
                current.copy(state = JobState.Failed, message = result.message)
            }
        } catch (cancelled: CancellationException) {
            current = current.copy(state = JobState.Canceled, message = "Upload cancelled")
            // NonCancellable lets the main-dispatcher switch and the save run inside the already
            // cancelled coroutine.
            withContext(NonCancellable) {
                emit(current)
                save(current)
            }
            // Returning here skips the final emit and save below, so the job is not recorded
            // twice.
            return
        } catch (error: Throwable) {
            // Any other error falls through to the shared emit and save.
            current = current.copy(state = JobState.Failed, message = uploadExceptionMessage(error))
        }
        emit(current)
        save(current)
    }

    /**
     * Copies the job's current fields into a history entry, storing the video file's absolute
     * path.
     */
    private fun save(job: UploadJob) {
        onHistory(
            HistoryEntry(
                id = job.id,
                platform = job.platform,
                title = job.request.effectiveTitle,
                filePath = job.request.videoFile.absolutePath,
                state = job.state,
                videoUrl = job.videoUrl,
                message = job.message,
                createdAt = job.createdAt,
            ),
        )
    }
}
