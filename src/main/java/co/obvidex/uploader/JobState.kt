/*
 * Lists every state an upload job can take, from queued to canceled.
 */
package co.obvidex.uploader

enum class JobState {
    Queued,
    Authorizing,
    Uploading,
    Paused,
    Processing,
    Complete,
    Failed,
    Blocked,
    Canceled
}
