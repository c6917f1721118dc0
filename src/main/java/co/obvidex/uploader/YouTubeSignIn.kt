/*
 * Authorizes with YouTube and copies the result into the connected, token expiry and status
 * states. No channel or list loading follows.
 */
package co.obvidex.uploader

import androidx.compose.runtime.MutableState

suspend fun youTubeSignIn(
    config: AppConfig,
    youtubeConnected: MutableState<Boolean>,
    youtubeTokenExpires: MutableState<String>,
    youtubeStatus: MutableState<String>,
) {
    val uploader = YouTubeUploader(config)
    val result = uploader.authorize()
    // Set to result.ok, so a failed attempt sets the connected state to false.
    setYouTubeConnected(youtubeConnected, result.ok)
    setYouTubeTokenExpires(youtubeTokenExpires, config.youtubeTokenExpires)
    setYouTubeStatus(youtubeStatus, result.message)
}
