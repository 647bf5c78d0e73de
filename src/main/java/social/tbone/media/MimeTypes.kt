/*
 * Maps between file extensions and MIME types and sorts MIME strings into audio or video. The
 * extension lookup ignores case, surrounding whitespace and leading dots. The reverse lookup and
 * both classifiers lower-case the MIME and drop any parameters after ';' before comparing. The two
 * tables are not exact inverses: several extensions share one MIME and some MIMEs map to
 * extensions the forward table lacks. For example, "vob" gives video/mpeg, which maps back to
 * "mpeg", and video/ogg gives "ogv", which mimeForExtension returns null for.
 */
package social.tbone.media

import java.util.Locale

/**
 * Shared MIME table: extension ↔ MIME lookups and audio/video classification.
 */
object MimeTypes {
    /** File extension (without dot, lowercase) → canonical MIME. Returns null
     *  for unknown extensions so callers can fall back to a default. */
    fun mimeForExtension(extension: String): String? {
        // Trims whitespace and then every leading dot, so " .MP4" and "..mp4" both resolve to
        // video/mp4.
        val ext = extension.trim().trimStart('.').lowercase()
        // "mka" is listed with the video entries but maps to audio/x-matroska, so isAudio treats
        // it as audio. "ogg" always gives audio/ogg, even for files that hold video.
        return when (ext) {
            // Audio
            "mp3", "mpga", "mpeg3", "mpg3" -> "audio/mpeg"
            "m4a", "m4b", "m4p" -> "audio/mp4"
            "ogg", "oga" -> "audio/ogg"
            "opus" -> "audio/opus"
            "wav" -> "audio/wav"
            "flac" -> "audio/flac"
            "aac" -> "audio/aac"
            "amr" -> "audio/amr"
            "aif", "aiff" -> "audio/aiff"
            "caf" -> "audio/x-caf"
            "mid", "midi" -> "audio/midi"
            "wma" -> "audio/x-ms-wma"
            "weba" -> "audio/webm"
            // Video
            "mp4" -> "video/mp4"
            "m4v" -> "video/x-m4v"
            "webm" -> "video/webm"
            "mkv" -> "video/x-matroska"
            "mka" -> "audio/x-matroska"
            "mov", "qt" -> "video/quicktime"
            "avi", "divx" -> "video/x-msvideo"
            "wmv" -> "video/x-ms-wmv"
            "asf" -> "video/x-ms-asf"
            "flv" -> "video/x-flv"
            "f4v", "f4p" -> "video/x-f4v"
            "ts", "m2t", "m2ts", "mts" -> "video/mp2t"
            "vob" -> "video/mpeg"
            "3gp" -> "video/3gpp"
            "3g2" -> "video/3gpp2"
            "mpg", "mpeg", "mpe", "m2v" -> "video/mpeg"
            "rm", "rmvb" -> "video/vnd.rn-realvideo"
            "m3u8" -> "application/vnd.apple.mpegurl"
            "mxf" -> "video/mxf"
            "dv" -> "video/dv"
            // Image
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "heic", "heif" -> "image/heic"
            "avif" -> "image/avif"
            "tif", "tiff" -> "image/tiff"
            // H.26x elementary streams.
            "h264", "264" -> "video/h264"
            "h265", "265", "hevc" -> "video/h265"
            else -> null
        }
    }

    /** Best-effort reverse lookup. Picks one extension for each MIME.
     *  Returns empty when the MIME is unfamiliar. */
    fun extensionFor(mime: String): String = when (mime.lowercase().substringBefore(';').trim()) {
        // Audio
        "audio/mpeg", "audio/mpeg3", "audio/x-mpeg", "audio/x-mpeg-3", "audio/mpga" -> "mp3"
        "audio/mp4", "audio/x-m4a" -> "m4a"
        "audio/aac", "audio/aacp" -> "aac"
        "audio/ogg", "application/ogg", "application/x-ogg" -> "ogg"
        "audio/opus" -> "opus"
        "audio/wav", "audio/x-wav", "audio/vnd.wave" -> "wav"
        "audio/flac", "audio/x-flac" -> "flac"
        "audio/amr", "audio/amr-wb" -> "amr"
        "audio/aiff", "audio/x-aiff" -> "aiff"
        "audio/x-caf" -> "caf"
        "audio/midi", "audio/x-midi" -> "mid"
        "audio/x-ms-wma" -> "wma"
        "audio/webm" -> "weba"
        "audio/3gpp" -> "3gp"
        // Video
        "video/mp4" -> "mp4"
        "video/x-m4v" -> "m4v"
        "video/webm" -> "webm"
        "video/x-matroska", "application/x-matroska" -> "mkv"
        "audio/x-matroska" -> "mka"
        "video/quicktime" -> "mov"
        "video/x-msvideo", "video/avi", "application/x-msvideo" -> "avi"
        "video/x-ms-wmv" -> "wmv"
        "video/x-ms-asf", "application/vnd.ms-asf" -> "asf"
        "video/x-flv" -> "flv"
        "video/x-f4v" -> "f4v"
        "video/mp2t" -> "ts"
        "video/3gpp" -> "3gp"
        "video/3gpp2" -> "3g2"
        "video/mpeg", "video/x-mpeg" -> "mpeg"
        "video/vnd.rn-realvideo" -> "rmvb"
        "application/vnd.apple.mpegurl", "application/x-mpegurl" -> "m3u8"
        "video/mxf" -> "mxf"
        "video/dv" -> "dv"
        "video/ogg" -> "ogv"
        // Image
        "image/jpeg", "image/jpg" -> "jpg"
        "image/png" -> "png"
        "image/gif" -> "gif"
        "image/webp" -> "webp"
        "image/heic", "image/heif" -> "heic"
        "image/avif" -> "avif"
        "image/tiff" -> "tif"
        // H.26x elementary streams.
        "video/h264" -> "h264"
        "video/h265" -> "h265"
        else -> ""
    }

    fun isAudio(mime: String): Boolean {
        // Parameters and padding are dropped first, so " Audio/MPEG ; q=1" becomes "audio/mpeg".
        val head = mime.lowercase().substringBefore(';').trim()
        return head.startsWith("audio/") || head == "application/ogg" || head == "application/x-ogg"
    }

    fun isVideo(mime: String): Boolean {
        val head = mime.lowercase().substringBefore(';').trim()
        return head.startsWith("video/") ||
            head == "application/vnd.apple.mpegurl" ||
            head == "application/x-mpegurl" ||
            head == "application/vnd.ms-asf" ||
            head == "application/x-msvideo" ||
            head == "application/x-matroska"
    }

    /**
     * Best-effort lower-cased extension from a file name or path. Returns
     * empty when there is no extension or it is longer than 10 chars.
     */
    fun extensionFromFileName(fileName: String?): String {
        if (fileName.isNullOrBlank()) return ""
        // Keeps only the last path segment, splitting on both / and \, so a dot in a folder name
        // such as "dir.v2/file" is not read as an extension.
        val base = fileName.substringAfterLast('/').substringAfterLast('\\')
        // Only the text after the last dot is kept: ".bashrc" gives "bashrc", "a.tar.gz" gives
        // "gz", and a name with no dot or a trailing dot gives an empty string.
        val ext = base.substringAfterLast('.', missingDelimiterValue = "").lowercase()
        // The 1..10 range rejects both an empty tail and long suffixes, so "notes.longdescription"
        // gives an empty string.
        return if (ext.length in 1..10) ext else ""
    }
}
