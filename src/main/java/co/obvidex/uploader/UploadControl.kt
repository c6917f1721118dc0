package co.obvidex.uploader

import kotlinx.coroutines.delay

/**
 * Cooperative pause/resume switch. Callers set [paused] and check it
 * via [awaitIfPaused].
 */
class UploadControl {
    /**
     * Volatile so a pause or resume set from another thread is seen by the polling loop.
     */
    @Volatile var paused: Boolean = false

    fun pause() { paused = true }
    fun resume() { paused = false }

    /**
     * Suspends until [paused] flips back to false, polling every 250 ms.
     * Invokes [onPaused] once per call, on the first observation of the
     * paused state, not on every poll.
     */
    suspend fun awaitIfPaused(onPaused: suspend () -> Unit = {}) {
        var notified = false
        // Returns at once, without calling onPaused, when not paused.
        while (paused) {
            if (!notified) {
                onPaused()
                notified = true
            }
            delay(250)
        }
    }
}
