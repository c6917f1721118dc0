/*
 * Progress snapshot for one platform; byte counts default to zero.
 */
package co.obvidex.uploader

data class UploadProgress(
    val platform: UploadPlatform,
    val percent: Float,
    val bytesSent: Long = 0L,
    val totalBytes: Long = 0L,
    val message: String = "",
)
