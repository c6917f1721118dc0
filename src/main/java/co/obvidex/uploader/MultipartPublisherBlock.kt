/*
 * Turns bytes sent into a fraction and reports it to the progress callback with an uploading
 * message.
 */
package co.obvidex.uploader

private class MultipartPublisherBlock(
    private val uploader: ObvidexUploader,
    private val progress: suspend (UploadProgress) -> Unit
) {
    suspend operator fun invoke(sent: Long, total: Long) {
        // The fraction is capped at 0.98, so 100 of 100 bytes reports 0.98, not 1.
        val fraction = (sent.toFloat() / total).coerceIn(0.0f, 0.98f)
        progress(UploadProgress(uploader.platform, fraction, sent, total, "Uploading to Obvidex"))
    }
}
