/*
 * Picks the MIME type of a file to upload: the supplied one when it says something, else the one
 * the file name's extension maps to in MimeTypes.
 */
package social.tbone.media

object FileKinds {
    private const val GENERIC = "application/octet-stream"

    fun mimeFor(suppliedType: String?, name: String): String =
        suppliedType?.trim()?.takeIf { it.isNotEmpty() && it != GENERIC }
            ?: MimeTypes.mimeForExtension(MimeTypes.extensionFromFileName(name))
            ?: GENERIC
}
