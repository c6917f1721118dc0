/*
 * Contract every platform implements: check or obtain authorization, then upload a request under
 * an UploadControl while reporting progress.
 */
package co.obvidex.uploader

interface PlatformUploader {
    val platform: UploadPlatform

    suspend fun isAuthorized(): Boolean

    suspend fun authorize(): AuthResult

    suspend fun upload(
        request: UploadVideoRequest,
        control: UploadControl,
        progress: suspend (UploadProgress) -> Unit,
    ): UploadResult
}
