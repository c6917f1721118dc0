/*
 * Lists the upload targets, each with a label matching its name.
 */
package co.obvidex.uploader

enum class UploadPlatform(val label: String) {
    Obvidex("Obvidex"),
    YouTube("YouTube"),
    Facebook("Facebook"),
    Rumble("Rumble"),
}
