/*
 * Outcome of an authorization step: whether it succeeded, and a message to show.
 */
package co.obvidex.uploader

data class AuthResult(
    val ok: Boolean,
    val message: String = "",
)
