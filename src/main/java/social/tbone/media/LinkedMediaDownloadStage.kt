package social.tbone.media

/**
 * Immutable snapshot of every meaningful stage in the linked-media download pipeline.
 */
sealed class LinkedMediaDownloadStage {

    /** No download is in progress and no result is pending display. */
    data object Idle : LinkedMediaDownloadStage()

    /**
     * Initialising the yt-dlp engine.
     * [detail] is a human-readable status message.
     */
    data class Initializing(val detail: String = "Initializing yt-dlp engine…") : LinkedMediaDownloadStage()

    /**
     * Fetching media info from the remote URL.
     * [detail] is a human-readable status message.
     */
    data class Probing(val detail: String = "Fetching media info…") : LinkedMediaDownloadStage()

    /**
     * Downloading the media file.
     * @param progressPercent download progress, -1 by default.
     * @param etaSeconds estimated seconds remaining, -1 by default.
     * @param detail human-readable status message.
     */
    data class Downloading(
        val progressPercent: Float = -1f,
        val etaSeconds: Long = -1L,
        val detail: String = "Downloading media…"
    ) : LinkedMediaDownloadStage()

    /**
     * Uploading the downloaded file to a Blossom server.
     * @param filename the filename being uploaded.
     * @param server the target server, or null if not known.
     */
    data class UploadingToBlossom(val filename: String, val server: String? = null) : LinkedMediaDownloadStage()

    /** Both the download and Blossom upload completed successfully. */
    data class Done(val blossomUrl: String, val filename: String, val server: String) : LinkedMediaDownloadStage()

    /** The pipeline failed; [message] is a human-readable error description. */
    data class Error(val message: String) : LinkedMediaDownloadStage()

    /** True when a download or upload is actively in progress. */
    val isBusy: Boolean
        get() = this is Initializing || this is Probing || this is Downloading || this is UploadingToBlossom
}
