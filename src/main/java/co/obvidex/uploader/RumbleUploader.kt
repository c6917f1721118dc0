/*
 * Rumble implementation that refuses every operation: isAuthorized always returns false, and
 * authorize and upload each return a failed result with a message.
 */
package co.obvidex.uploader

class RumbleUploader : PlatformUploader {
    override val platform: UploadPlatform = UploadPlatform.Rumble

    override suspend fun isAuthorized(): Boolean = false

    override suspend fun authorize(): AuthResult {
        return AuthResult(ok = false, message = "Rumble upload API access is not configured")
    }

    /**
     * The request, control and progress callback are all ignored, so no progress is reported.
     */
    override suspend fun upload(
        request: UploadVideoRequest,
        control: UploadControl,
        progress: suspend (UploadProgress) -> Unit,
    ): UploadResult {
        return UploadResult(
            ok = false,
            message = "Rumble is blocked until public or partner upload API access is confirmed",
        )
    }
}
