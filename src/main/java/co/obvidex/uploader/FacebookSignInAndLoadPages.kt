/*
 * Signs in to Facebook and writes the outcome to the connected, expiry and status states. Only
 * after a successful authorize does it list Pages with the same uploader and apply them.
 */
package co.obvidex.uploader

import androidx.compose.runtime.MutableState

suspend fun facebookSignInAndLoadPages(
    config: AppConfig,
    facebookConnected: MutableState<Boolean>,
    facebookTokenExpires: MutableState<String>,
    facebookStatus: MutableState<String>,
    facebookPages: MutableState<List<FacebookPage>>,
    facebookPageId: MutableState<String>,
) {
    val uploader = FacebookUploader(config)
    val result = uploader.authorize()
    setFacebookConnected(facebookConnected, result.ok)
    // Read from config after authorize returns, whether or not authorize succeeded.
    setFacebookTokenExpires(facebookTokenExpires, config.facebookTokenExpires)
    setFacebookStatus(facebookStatus, result.message)
    if (!result.ok) return

    // On success the status keeps the authorize message. Only a failed listing replaces it.
    uploader.listPages()
        .onSuccess { pages ->
            applyFacebookPages(config, facebookPages, facebookPageId, pages)
        }
        .onFailure { error ->
            setFacebookStatus(facebookStatus, error.message ?: "Could not load Facebook Pages")
        }
}
