/*
 * Holds every account setting in one java.util.Properties map, read from a file once at
 * construction, and each property delegates to one key in that map. A read falls back to its
 * default only when the key is absent. A write changes only memory until save rewrites the whole
 * file.
 */
package co.obvidex.uploader

import java.io.File
import java.util.Properties
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Settings and tokens kept in accounts.properties under keys such as facebook.clientId; the
 * uploaders write tokens back here and [save] stores them for the next run.
 */
class AppConfig(private val file: File = File("accounts.properties")) {
    private val properties = Properties().apply {
        // A missing file leaves the map empty, so every setting starts at its default.
        if (file.isFile) file.inputStream().use { load(it) }
    }

    var obvidexBaseUrl by setting("obvidex.baseUrl", "https://uploader.example/server33")
    var obvidexClientId by setting("obvidex.clientId")
    var obvidexClientSecret by setting("obvidex.clientSecret")
    var obvidexAccessToken by setting("obvidex.accessToken")
    var obvidexRefreshToken by setting("obvidex.refreshToken")
    var obvidexTokenExpires by setting("obvidex.tokenExpires")
    var obvidexContentCreatorId by setting("obvidex.contentCreatorId")
    var obvidexChannelId by setting("obvidex.channelId")

    var youtubeClientId by setting("youtube.clientId")
    var youtubeClientSecret by setting("youtube.clientSecret")
    var youtubeAccessToken by setting("youtube.accessToken")
    var youtubeRefreshToken by setting("youtube.refreshToken")
    var youtubeTokenExpires by setting("youtube.tokenExpires")
    var youtubeTokenUrl by setting("youtube.tokenUrl", "https://oauth2.googleapis.com/token")
    var youtubeApiBaseUrl by setting("youtube.apiBaseUrl", "https://www.googleapis.com")

    var facebookClientId by setting("facebook.clientId")
    var facebookClientSecret by setting("facebook.clientSecret")
    var facebookAccessToken by setting("facebook.accessToken")
    var facebookTokenExpires by setting("facebook.tokenExpires")
    var facebookPageId by setting("facebook.pageId")
    var facebookPageAccessToken by setting("facebook.pageAccessToken")
    var facebookGraphUrl by setting("facebook.graphUrl", "https://graph.facebook.com")
    var facebookGraphVideoUrl by setting("facebook.graphVideoUrl", "https://graph-video.facebook.com")

    fun save() {
        // Replaces the file's content with the whole map, including loaded keys that no property
        // reads.
        file.outputStream().use { properties.store(it, "Obvidex Publisher accounts") }
    }

    /**
     * Each call makes a delegate bound to one key; a key stored with an empty value reads as "",
     * not as the default.
     */
    private fun setting(key: String, default: String = "") = object : ReadWriteProperty<AppConfig, String> {
        override fun getValue(thisRef: AppConfig, property: KProperty<*>): String =
            properties.getProperty(key, default)

        override fun setValue(thisRef: AppConfig, property: KProperty<*>, value: String) {
            // Setting "" keeps the key present, so later reads return "" rather than the default.
            properties.setProperty(key, value)
        }
    }
}
