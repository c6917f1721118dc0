/*
 * Upload outcome: a success flag, with URL and message empty by default.
 */
package co.obvidex.uploader

data class UploadResult(
    val ok: Boolean,
    val videoUrl: String = "",
    val message: String = "",
)
