/*
 * Holds an authorization outcome; code, message and redirectUri default to empty.
 */
package co.obvidex.uploader

data class AuthorizationCodeResult(
    val ok: Boolean,
    val code: String = "",
    val message: String = "",
    val redirectUri: String = ""
)
