/*
 * Reports the shared offset, read when invoked so later updates show, against the fixed total.
 */
package co.obvidex.uploader

import kotlin.jvm.internal.Ref

private class TusChunksBlock(
    private val offset: Ref.LongRef,
    private val total: Long,
    private val onProgress: suspend (uploaded: Long, total: Long) -> Unit
) {
    suspend operator fun invoke() {
        onProgress(offset.element, total)
    }
}
