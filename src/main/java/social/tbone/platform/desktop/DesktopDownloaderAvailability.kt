/*
 * Reports where the downloader backends were found, and derives availability flags and a fixed
 * install hint from those paths.
 */
package social.tbone.platform.desktop

import kotlinx.serialization.Serializable

/**
 * Availability report for the desktop video downloader backends (yt-dlp +
 * ffmpeg).
 */
@Serializable
data class DesktopDownloaderAvailability(
    val ytDlpPath: String? = null,
    val ffmpegPath: String? = null,
    val ytDlpVersion: String? = null,
) {
    /**
     * A null or whitespace-only path counts as not installed.
     */
    val hasYtDlp: Boolean get() = !ytDlpPath.isNullOrBlank()
    /**
     * This follows the same rule as hasYtDlp, and ytDlpVersion plays no part in either flag.
     */
    val hasFfmpeg: Boolean get() = !ffmpegPath.isNullOrBlank()

    /** Distro-specific install hint for the backends. */
    val installHint: String get() =
        "Install yt-dlp & ffmpeg for 1,750+ sites: " +
        "Debian/Ubuntu: sudo apt install yt-dlp ffmpeg | " +
        "Fedora: sudo dnf install yt-dlp ffmpeg | " +
        "Alpine: apk add yt-dlp ffmpeg"
}
