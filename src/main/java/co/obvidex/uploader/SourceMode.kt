/*
 * Choice of source, a single video or a directory, each with a display label.
 */
package co.obvidex.uploader

enum class SourceMode(val label: String) {
    SingleVideo("Single video"),
    Directory("Directory"),
}
