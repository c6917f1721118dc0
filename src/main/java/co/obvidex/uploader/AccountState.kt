/*
 * Writes account results into Compose MutableState holders and into AppConfig, so the desktop
 * screens and the command line see the same values. The set helpers only assign a state's value.
 * The apply functions also match the stored choice against a freshly loaded list and copy the
 * result into config, which stays in memory until AppConfig.save writes it.
 */
package co.obvidex.uploader

import androidx.compose.runtime.MutableState

fun setObvidexConnected(state: MutableState<Boolean>, connected: Boolean) { state.value = connected }
fun setObvidexTokenExpires(state: MutableState<String>, expires: String) { state.value = expires }
fun setObvidexStatus(state: MutableState<String>, status: String) { state.value = status }
fun setYouTubeConnected(state: MutableState<Boolean>, connected: Boolean) { state.value = connected }
fun setYouTubeTokenExpires(state: MutableState<String>, expires: String) { state.value = expires }
fun setYouTubeStatus(state: MutableState<String>, status: String) { state.value = status }
fun setFacebookConnected(state: MutableState<Boolean>, connected: Boolean) { state.value = connected }
fun setFacebookTokenExpires(state: MutableState<String>, expires: String) { state.value = expires }
fun setFacebookStatus(state: MutableState<String>, status: String) { state.value = status }

/**
 * Publishes the creators and keeps the chosen one while it is still listed, else takes the first.
 * A changed creator clears the chosen channel, which belonged to the old one.
 */
fun applyObvidexContentCreators(
    config: AppConfig,
    obvidexContentCreators: MutableState<List<ObvidexContentCreator>>,
    obvidexContentCreatorId: MutableState<String>,
    obvidexChannelId: MutableState<String>,
    creators: List<ObvidexContentCreator>,
) {
    obvidexContentCreators.value = creators
    val chosen = creators.firstOrNull { it.id == obvidexContentCreatorId.value } ?: creators.firstOrNull()
    val chosenId = chosen?.id.orEmpty()
    // The old id is still in the state here, so this compares old with new. Example: stored 99
    // with listed ids 7 and 12 gives chosen 7, so the channel is cleared in both the state and
    // config; stored 12 keeps its channel. An empty list yields "", which clears the channel only
    // if an id had been chosen.
    if (chosenId != obvidexContentCreatorId.value) {
        obvidexChannelId.value = ""
        config.obvidexChannelId = ""
    }
    obvidexContentCreatorId.value = chosenId
    config.obvidexContentCreatorId = chosenId
}

/**
 * Publishes the Pages and keeps the chosen one while it is still listed, else takes the first;
 * its id and access token go to config for the uploads.
 */
fun applyFacebookPages(
    config: AppConfig,
    facebookPages: MutableState<List<FacebookPage>>,
    facebookPageId: MutableState<String>,
    pages: List<FacebookPage>,
) {
    facebookPages.value = pages
    val chosen = pages.firstOrNull { it.id == facebookPageId.value } ?: pages.firstOrNull()
    facebookPageId.value = chosen?.id.orEmpty()
    config.facebookPageId = chosen?.id.orEmpty()
    config.facebookPageAccessToken = chosen?.accessToken.orEmpty()
}
