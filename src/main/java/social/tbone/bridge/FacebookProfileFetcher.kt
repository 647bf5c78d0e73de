/*
 * Fetches Facebook pages through the shared HTTP client and hands them to FacebookHtmlParser: the
 * page plugin first, the desktop profile page when asked for (or when the plugin gives nothing),
 * post permalinks for pinned comments, and images into a staging folder.
 */
package social.tbone.bridge

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import social.tbone.di.ImageClientProvider
import social.tbone.logging.TLog
import social.tbone.media.MimeTypes

/**
 * Holds no state of its own; every request, whether for a page or an image, goes through
 * ImageClientProvider.client with the same browser-style User-Agent.
 */
class FacebookProfileFetcher @Inject constructor() {

    /** Null when neither page yields a profile; an unreachable page counts as yielding none. */
    suspend fun fetch(
        canonicalUrl: String,
        enrichProfile: Boolean,
        includeDesktopForComments: Boolean,
    ): FacebookProfileData? = withContext(Dispatchers.IO) {
        // The profile URL is sent URL-encoded as the href query value, and the timeline tab is
        // requested at a fixed 500x2000 size.
        val pluginUrl = "https://www.facebook.com/plugins/page.php?href=" +
            URLEncoder.encode(canonicalUrl, "UTF-8") + "&tabs=timeline&width=500&height=2000"
        val plugin = getHtml(pluginUrl)?.let { FacebookHtmlParser.parsePagePluginHtml(it, canonicalUrl) }
        // The desktop page costs a second request, so it is fetched only when the plugin gave
        // nothing or the caller asked for enrichment or comment data. For example, if the plugin
        // parses and both flags are false, only one request is made.
        val desktop = if (plugin == null || enrichProfile || includeDesktopForComments) {
            getHtml(canonicalUrl)?.let { FacebookHtmlParser.parseDesktopProfileHtml(it, canonicalUrl) }
        } else {
            null
        }
        // With no plugin result, the desktop result is returned as it stands, and it may itself be
        // null. Otherwise the plugin data is merged with a desktop result that can be null.
        if (plugin == null) desktop else FacebookHtmlParser.merge(plugin, desktop)
    }

    /**
     * Gives null when the permalink cannot be fetched, and otherwise whatever the parser returns
     * for that page.
     */
    suspend fun fetchPinnedCommentForPost(
        permalinkUrl: String,
        pageId: String?,
        pageName: String,
        canonicalUrl: String,
    ): FacebookPinnedCommentData? = withContext(Dispatchers.IO) {
        getHtml(permalinkUrl)?.let {
            FacebookHtmlParser.parsePostPermalinkForPinnedComment(it, pageId, pageName, canonicalUrl)
        }
    }

    /** Saves the image as <prefix>-<random>.<ext> in [stagingDir]; null when it cannot be fetched. */
    suspend fun downloadImageToFile(imageUrl: String, stagingDir: File, prefix: String): File? =
        withContext(Dispatchers.IO) {
            // Any failure is logged here and turned into null, including a non-2xx status, a
            // missing body or a file write error.
            runCatching {
                val request = Request.Builder().url(imageUrl).header("User-Agent", USER_AGENT).get().build()
                ImageClientProvider.client.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                    val body = resp.body ?: throw IOException("Empty body")
                    // The extension comes from the Content-Type first, then from the path of the
                    // URL that answered, and then defaults to "jpg".
                    val ext = MimeTypes.extensionFor(resp.header("Content-Type").orEmpty())
                        .ifBlank { MimeTypes.extensionFromFileName(resp.request.url.encodedPath) }
                        .ifBlank { "jpg" }
                    // The folder is created on demand; if it cannot be made, the file write fails
                    // and is caught above.
                    stagingDir.mkdirs()
                    // The random UUID keeps names distinct when several images share one prefix.
                    val out = File(stagingDir, "$prefix-${UUID.randomUUID()}.$ext")
                    body.byteStream().use { input -> out.outputStream().use { input.copyTo(it) } }
                    out
                }
            }.onFailure { TLog.w(it, "facebook: image download failed for %s", imageUrl) }.getOrNull()
        }

    /**
     * This method blocks, so it is only called from inside the withContext(Dispatchers.IO) blocks
     * above. It gives null on any failure.
     */
    private fun getHtml(url: String): String? = runCatching {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            .header("Accept", "text/html,application/xhtml+xml,*/*;q=0.8")
            .header("Accept-Language", "en-US,en;q=0.9")
            .get()
            .build()
        ImageClientProvider.client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            // A blank body counts as no page, so the parsers never see empty text.
            resp.body?.string()?.takeIf { it.isNotBlank() }
        }
    }.onFailure { TLog.w(it, "facebook: fetch failed for %s", url) }.getOrNull()

    private companion object {
        const val USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36"
    }
}
