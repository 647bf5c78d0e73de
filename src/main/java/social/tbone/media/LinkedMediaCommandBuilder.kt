/*
 * Turns a chosen media link and download settings into yt-dlp command-line arguments, and reads
 * yt-dlp's JSON dump back into a LinkedMediaInfo. extractFirstUrl pulls the link out of pasted
 * text. buildCliArgs flattens the pairs from buildOptionPairs, which uses buildVideoFormatSelector
 * for video, and appends the URL last. parseYtDlpDumpJson filters and sorts the formats and names
 * the provider through friendlyProviderName. The object keeps no mutable state; only its regexes
 * and Json setup are shared.
 */
package social.tbone.media

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

object LinkedMediaCommandBuilder {

    /**
     * Greedy up to whitespace, angle brackets or a double quote, so sentence punctuation after a
     * link is caught here and stripped afterwards.
     */
    private val URL_REGEX = Regex("""https?://[^\s<>"]+""", RegexOption.IGNORE_CASE)
    private val TRAILING_PUNCT = charArrayOf('.', ',', ';', ':', '!', '?', ')', ']', '}', '\'', '"')

    /**
     * Unknown keys in dump objects are skipped, and lenient mode also accepts unquoted keys and
     * strings.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /** Pull the first HTTP(S) URL with a dotted host from free text. */
    fun extractFirstUrl(rawText: String?): String? {
        if (rawText.isNullOrBlank()) return null
        val text = rawText.trim()
        // Matches are tried in order, and each failed check continues to the next one, so the
        // first candidate passing every check is returned.
        for (match in URL_REGEX.findAll(text)) {
            val candidate = match.value.trimEnd(*TRAILING_PUNCT)
            // The URI constructor throws on malformed text; runCatching turns that into a skip
            // rather than a failure.
            val uri = runCatching { URI(candidate) }.getOrNull() ?: continue
            val scheme = uri.scheme?.lowercase() ?: continue
            // URI.host is null when the authority cannot be parsed as a server host, so such
            // candidates are passed over.
            val host = uri.host?.lowercase() ?: continue
            if (scheme != "http" && scheme != "https") continue
            if (!host.contains('.')) continue
            // The candidate is returned in its original case, not the lowercased parts used for
            // the checks.
            return candidate
        }
        return null
    }

    fun friendlyProviderName(extractor: String?, url: String): String {
        val key = extractor.orEmpty().lowercase()
        val host = runCatching {
            URI(url).host.orEmpty().lowercase().removePrefix("www.")
        }.getOrDefault("")
        // Extractor key and host are joined, so a substring in either one matches, and the first
        // matching branch wins, e.g. extractor "youtube" with host "youtu.be" gives "YouTube".
        val probe = "$key $host"
        return when {
            probe.contains("youtube") || probe.contains("youtu.be") -> "YouTube"
            probe.contains("tiktok") -> "TikTok"
            probe.contains("instagram") -> "Instagram"
            // This is an exact or suffix host test rather than a substring test, so a host such as
            // "box.com", which contains "x.com", is not mapped here.
            probe.contains("twitter") || host == "x.com" || host.endsWith(".x.com") -> "X / Twitter"
            probe.contains("reddit") || probe.contains("redd.it") -> "Reddit"
            probe.contains("twitch") -> "Twitch"
            probe.contains("soundcloud") -> "SoundCloud"
            probe.contains("vimeo") -> "Vimeo"
            probe.contains("facebook") || probe.contains("fb.watch") -> "Facebook"
            probe.contains("bluesky") || probe.contains("bsky.app") -> "Bluesky"
            probe.contains("bandcamp") -> "Bandcamp"
            probe.contains("rumble") -> "Rumble"
            probe.contains("odysee") || probe.contains("lbry") -> "Odysee"
            probe.contains("peertube") -> "PeerTube"
            probe.contains("mastodon") -> "Mastodon"
            probe.contains("telegram") || probe.contains("t.me") -> "Telegram"
            probe.contains("dailymotion") -> "Dailymotion"
            probe.contains("bilibili") -> "Bilibili"
            probe.contains("pinterest") -> "Pinterest"
            probe.contains("mixcloud") -> "Mixcloud"
            probe.contains("linkedin") -> "LinkedIn"
            probe.contains("threads") -> "Threads"
            probe.contains("kick.com") -> "Kick"
            probe.contains("spotify") -> "Spotify"
            // With no extractor or a "generic" one, the bare host is shown, or "Direct Media" when
            // the host is empty; any other extractor is shown with its first letter uppercased.
            extractor.isNullOrBlank() || extractor.equals("generic", ignoreCase = true) ->
                host.ifBlank { "Direct Media" }
            else -> extractor.replaceFirstChar { it.uppercase() }
        }
    }

    /**
     * Each pair is a flag and its optional value, where null means a bare flag; fixed flags come
     * first, then the optional proxy and ffmpeg flags, then the flags for the media type.
     */
    fun buildOptionPairs(
        request: LinkedMediaDownloadRequest,
        outputTemplate: String,
        proxyUrl: String? = null,
        ffmpegLocation: String? = null,
    ): List<Pair<String, String?>> {
        val opts = mutableListOf<Pair<String, String?>>()
        opts += "--no-playlist" to null
        opts += "--no-mtime" to null
        opts += "--no-warnings" to null
        opts += "--newline" to null
        opts += "--restrict-filenames" to null
        opts += "--trim-filenames" to "120"
        opts += "--embed-metadata" to null
        opts += "-o" to outputTemplate
        if (!proxyUrl.isNullOrBlank()) opts += "--proxy" to proxyUrl
        if (!ffmpegLocation.isNullOrBlank()) opts += "--ffmpeg-location" to ffmpegLocation

        // Whitespace-only ids become null, so the default selectors below apply.
        val explicitId = request.explicitFormatId?.trim().orEmpty().ifEmpty { null }
        when (request.mediaType) {
            LinkedMediaType.AUDIO -> {
                opts += "-f" to (explicitId ?: "bestaudio/best")
                opts += "-x" to null
                // ORIGINAL leaves out --audio-format, so the extracted audio keeps its source
                // codec.
                if (request.audioFormat != LinkedAudioFormat.ORIGINAL) {
                    opts += "--audio-format" to request.audioFormat.id
                }
                opts += "--audio-quality" to request.audioQuality.ytDlpQualityArg
            }
            LinkedMediaType.VIDEO -> {
                opts += "-f" to buildVideoFormatSelector(request.videoQuality, request.videoFormat, explicitId)
                // MP4 both merges and remuxes to mp4, WEBM only sets the merge container, and
                // ORIGINAL leaves the container as downloaded.
                when (request.videoFormat) {
                    LinkedVideoFormat.MP4 -> {
                        opts += "--merge-output-format" to "mp4"
                        opts += "--remux-video" to "mp4"
                    }
                    LinkedVideoFormat.WEBM -> opts += "--merge-output-format" to "webm"
                    LinkedVideoFormat.ORIGINAL -> {}
                }
            }
        }
        return opts
    }

    /**
     * A pair ("--trim-filenames", "120") becomes two arguments and ("--no-playlist", null) becomes
     * one; the trimmed URL is always the last argument.
     */
    fun buildCliArgs(
        request: LinkedMediaDownloadRequest,
        outputTemplate: String,
        proxyUrl: String? = null,
        ffmpegLocation: String? = null,
    ): List<String> {
        val argv = mutableListOf<String>()
        for ((flag, value) in buildOptionPairs(request, outputTemplate, proxyUrl, ffmpegLocation)) {
            argv += flag
            if (value != null) argv += value
        }
        argv += request.url.trim()
        return argv
    }

    /**
     * Returns a slash-separated list of fallbacks that are tried left to right.
     */
    fun buildVideoFormatSelector(
        quality: LinkedVideoQuality,
        format: LinkedVideoFormat,
        explicitFormatId: String? = null,
    ): String {
        // An explicit id overrides quality and format, e.g. "137" gives "137+bestaudio/137/best";
        // it is not trimmed here.
        if (!explicitFormatId.isNullOrBlank()) {
            return "$explicitFormatId+bestaudio/$explicitFormatId/best"
        }
        // A maxHeight of 720 gives "[height<=720]", and null gives no cap; the final bare "best"
        // still picks a file when nothing fits the cap.
        val heightFilter = quality.maxHeight?.let { "[height<=$it]" }.orEmpty()
        return when (format) {
            LinkedVideoFormat.MP4 ->
                "bestvideo${heightFilter}[ext=mp4]+bestaudio[ext=m4a]/bestvideo${heightFilter}+bestaudio" +
                    "/best${heightFilter}[ext=mp4]/best${heightFilter}/best"
            LinkedVideoFormat.WEBM ->
                "bestvideo${heightFilter}[ext=webm]+bestaudio[ext=webm]/bestvideo${heightFilter}+bestaudio" +
                    "/best${heightFilter}[ext=webm]/best${heightFilter}/best"
            LinkedVideoFormat.ORIGINAL ->
                "bestvideo${heightFilter}+bestaudio/best${heightFilter}/best"
        }
    }

    /** Parse a `yt-dlp --dump-json` object into media info. */
    fun parseYtDlpDumpJson(rawJson: String, fallbackUrl: String): LinkedMediaInfo {
        val trimmed = rawJson.trim()
        val obj = json.parseToJsonElement(trimmed).jsonObject
        val title = obj.str("title").orEmpty().ifBlank { "media" }
        val uploader = obj.str("uploader")
            ?: obj.str("channel")
            ?: obj.str("creator")
            ?: ""
        val duration = obj.numLong("duration")
        val thumbnail = obj.str("thumbnail")
        val extractor = obj.str("extractor_key")
            ?: obj.str("extractor")
            ?: ""
        // webpage_url feeds the provider name, while url always keeps the caller's
        // fallbackUrl.
        val webpageUrl = obj.str("webpage_url") ?: fallbackUrl
        val rawFormats = obj["formats"] as? JsonArray ?: emptyList()
        // Entries without a format_id, with ext mhtml or none, or with both codecs "none" are
        // dropped; a missing codec becomes "" and the entry is kept.
        val formats = rawFormats.mapNotNull { el ->
            val fo = el as? JsonObject ?: return@mapNotNull null
            val id = fo.str("format_id") ?: return@mapNotNull null
            val ext = fo.str("ext").orEmpty()
            if (ext.equals("mhtml", ignoreCase = true) || ext.equals("none", ignoreCase = true)) return@mapNotNull null
            val vcodec = fo.str("vcodec").orEmpty()
            val acodec = fo.str("acodec").orEmpty()
            if (vcodec.equals("none", true) && acodec.equals("none", true)) return@mapNotNull null
            LinkedMediaFormatOption(
                formatId = id,
                ext = ext,
                resolution = fo.str("resolution").orEmpty(),
                height = fo.numInt("height"),
                width = fo.numInt("width"),
                fps = fo.numInt("fps"),
                vcodec = vcodec,
                acodec = acodec,
                abrKbps = fo.numInt("abr") ?: fo.numInt("tbr"),
                filesizeBytes = fo.numLong("filesize") ?: fo.numLong("filesize_approx"),
                formatNote = fo.str("format_note").orEmpty(),
            )
        }.sortedWith(
            compareByDescending<LinkedMediaFormatOption> { it.hasVideo }
                .thenByDescending { it.height ?: 0 }
                .thenByDescending { it.abrKbps ?: 0 },
        )
        return LinkedMediaInfo(
            url = fallbackUrl,
            title = title,
            uploader = uploader,
            durationSeconds = duration,
            thumbnailUrl = thumbnail,
            extractor = extractor,
            providerName = friendlyProviderName(extractor, webpageUrl),
            webpageUrl = webpageUrl,
            formats = formats,
        )
    }

    /**
     * For title "a/b: c." and extension ".MP4", the reserved characters become spaces and runs
     * collapse to "a b c.", the trailing dot is cut to "a b c", and the result is "a b c.mp4".
     */
    fun sanitizeDisplayFilename(title: String?, extension: String): String {
        val ext = extension.trim().trimStart('.').lowercase()
        var base = title.orEmpty()
            .replace(Regex("""[\\/:*?"<>|\r\n\t]+"""), " ")
            .replace(Regex("""\s+"""), " ")
            .trim()
            .take(80)
            .trimEnd('.', ' ')
            .ifBlank { "tpost-media" }
        // The extension is added unless the name already ends with it in any letter case; a blank
        // extension adds nothing.
        if (ext.isNotBlank() && !base.lowercase().endsWith(".$ext")) {
            base = "$base.$ext"
        }
        return base
    }

    /**
     * A name without a dot gives an empty extension and falls through to FileKinds.mimeFor; for
     * webm the request's media type decides between audio and video.
     */
    fun mimeForDownloadedFile(filename: String, request: LinkedMediaDownloadRequest): String {
        val ext = filename.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "mp4", "mov", "mkv" -> if (ext == "mp4") "video/mp4" else if (ext == "mov") "video/quicktime" else "video/x-matroska"
            "m4v" -> "video/mp4"
            "mp3" -> "audio/mpeg"
            "m4a", "aac" -> if (ext == "aac") "audio/aac" else "audio/mp4"
            "opus" -> "audio/opus"
            "ogg", "oga" -> "audio/ogg"
            "wav" -> "audio/wav"
            "flac" -> "audio/flac"
            "webm" -> if (request.mediaType == LinkedMediaType.AUDIO) "audio/webm" else "video/webm"
            else -> FileKinds.mimeFor(null, filename)
        }
    }

    /**
     * Non-primitive values, JSON null, blank text and the literal text "null" all read as absent.
     */
    private fun JsonObject.str(key: String): String? {
        val p = this[key] as? JsonPrimitive ?: return null
        val s = p.contentOrNull ?: return null
        return s.takeIf { it.isNotBlank() && it != "null" }
    }

    private fun JsonObject.numLong(key: String): Long? {
        val p = this[key] as? JsonPrimitive ?: return null
        // A fractional value is truncated toward zero, e.g. 12.9 gives 12, and numeric strings
        // parse as well.
        return p.longOrNull ?: p.doubleOrNull?.toLong()
    }

    private fun JsonObject.numInt(key: String): Int? {
        val p = this[key] as? JsonPrimitive ?: return null
        // A value too large for Int fails intOrNull, and Double.toInt then clamps it to
        // Int.MAX_VALUE.
        return p.intOrNull ?: p.doubleOrNull?.toInt()
    }
}
