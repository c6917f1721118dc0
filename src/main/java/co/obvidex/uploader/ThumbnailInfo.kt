/*
 * Image size with a shape label; portrait only when strictly taller than wide.
 */
package co.obvidex.uploader

private data class ThumbnailInfo(
    val width: Int,
    val height: Int,
    val shapeLabel: String,
) {
    val isPortrait: Boolean = height > width
}
