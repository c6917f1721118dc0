/*
 * Reports upload progress to the callback with the fraction kept between 0.02 and 0.90.
 */
package co.obvidex.uploader

private class UploadProgressBlock(
    private val uploader: ObvidexUploader,
    private val progress: suspend (UploadProgress) -> Unit
) {
    suspend operator fun invoke(sent: Long, total: Long) {
        // For example, 1 of 100 bytes shows 0.02 and 95 of 100 shows 0.90.
        val fraction = (sent.toFloat() / total).coerceIn(0.02f, 0.90f)
        progress(UploadProgress(uploader.platform, fraction, sent, total, "Uploading to Obvidex"))
    }
}
