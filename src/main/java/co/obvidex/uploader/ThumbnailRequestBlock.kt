package co.obvidex.uploader

// Progress of the thumbnail upload is not reported.
private class ThumbnailRequestBlock {
    /**
     * Takes the same (sent, total) pair as the other progress blocks but ignores both.
     */
    suspend operator fun invoke(sent: Long, total: Long) {
    }
}
