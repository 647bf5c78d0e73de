/*
 * Bundles a downloaded file with its display name, MIME type, extension and work directory.
 */
package social.tbone.platform.desktop

import java.io.File

data class DesktopDownloadedFile(
    val file: File,
    val displayName: String,
    val mime: String,
    val extension: String,
    val workDir: File,
)
