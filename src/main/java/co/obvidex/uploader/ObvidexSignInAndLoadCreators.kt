/*
 * Authorizes with Obvidex and records the connected flag, token expiry and message. Only if
 * authorize succeeded does it list content creators through a second ObvidexUploader and apply
 * them to the creator and channel id states.
 */
package co.obvidex.uploader

import androidx.compose.runtime.MutableState

suspend fun obvidexSignInAndLoadCreators(
    config: AppConfig,
    obvidexConnected: MutableState<Boolean>,
    obvidexTokenExpires: MutableState<String>,
    obvidexStatus: MutableState<String>,
    obvidexContentCreators: MutableState<List<ObvidexContentCreator>>,
    obvidexContentCreatorId: MutableState<String>,
    obvidexChannelId: MutableState<String>,
) {
    ObvidexUploader(config).authorize().also { result ->
        setObvidexConnected(obvidexConnected, result.ok)
        setObvidexTokenExpires(obvidexTokenExpires, config.obvidexTokenExpires)
        setObvidexStatus(obvidexStatus, result.message)
        // Because also is inline, this return leaves the whole function, so nothing is listed
        // after a failed sign-in.
        if (!result.ok) return
    }

    ObvidexUploader(config).listContentCreators()
        .onSuccess { creators ->
            applyObvidexContentCreators(config, obvidexContentCreators, obvidexContentCreatorId, obvidexChannelId, creators)
        }
        .onFailure { error ->
            setObvidexStatus(obvidexStatus, error.message ?: "Could not load Obvidex content creators")
        }
}
