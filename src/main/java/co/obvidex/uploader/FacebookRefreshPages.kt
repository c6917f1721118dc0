/*
 * Refreshes the Facebook Page list with a new FacebookUploader and no sign-in step, and reports
 * progress in facebookStatus. The page list and the selected id change only when listing succeeds.
 */
package co.obvidex.uploader

import androidx.compose.runtime.MutableState

suspend fun facebookRefreshPages(
    config: AppConfig,
    facebookStatus: MutableState<String>,
    facebookPages: MutableState<List<FacebookPage>>,
    facebookPageId: MutableState<String>,
) {
    // Shown first, then always replaced by the success or failure message below.
    setFacebookStatus(facebookStatus, "Refreshing Facebook Pages")
    FacebookUploader(config).listPages()
        .onSuccess { pages ->
            applyFacebookPages(config, facebookPages, facebookPageId, pages)
            setFacebookStatus(facebookStatus, "Facebook Pages refreshed")
        }
        .onFailure { error ->
            setFacebookStatus(facebookStatus, error.message ?: "Could not load Facebook Pages")
        }
}
