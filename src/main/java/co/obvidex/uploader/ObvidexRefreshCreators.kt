/*
 * Reloads Obvidex content creators and passes them, with the creator and channel id states, to
 * applyObvidexContentCreators. The status moves from a refreshing message to a success or error
 * message.
 */
package co.obvidex.uploader

import androidx.compose.runtime.MutableState

/**
 * Reloads creators without calling authorize first, unlike obvidexSignInAndLoadCreators.
 */
suspend fun obvidexRefreshCreators(
    config: AppConfig,
    obvidexStatus: MutableState<String>,
    obvidexContentCreators: MutableState<List<ObvidexContentCreator>>,
    obvidexContentCreatorId: MutableState<String>,
    obvidexChannelId: MutableState<String>,
) {
    setObvidexStatus(obvidexStatus, "Refreshing Obvidex content creators")
    // A failed listing leaves the creator list and both ids untouched. It shows the error message,
    // or fixed text when that message is null.
    ObvidexUploader(config).listContentCreators()
        .onSuccess { creators ->
            applyObvidexContentCreators(config, obvidexContentCreators, obvidexContentCreatorId, obvidexChannelId, creators)
            setObvidexStatus(obvidexStatus, "Obvidex content creators refreshed")
        }
        .onFailure { error ->
            setObvidexStatus(obvidexStatus, error.message ?: "Could not load Obvidex content creators")
        }
}
