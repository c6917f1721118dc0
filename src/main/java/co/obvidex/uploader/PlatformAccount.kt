/*
 * Holds a platform's authorization flag and status text, defaulting to not connected.
 */
package co.obvidex.uploader

data class PlatformAccount(
    val authorized: Boolean = false,
    val status: String = "Not connected",
)
