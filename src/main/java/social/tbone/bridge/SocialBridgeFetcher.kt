/*
 * Fetches a public social profile by platform and returns it as FacebookProfileData. Facebook work
 * goes to the injected FacebookProfileFetcher. Bluesky, Mastodon and Telegram are fetched here on
 * the IO dispatcher, and the raw responses go to per-platform parsers. Every HTTP read here goes
 * through getString, which uses a cached client derived from ImageClientProvider.client with
 * longer timeouts and redirects enabled. Failures are raised as IOException, except that a failed
 * Mastodon API path falls back to the account's RSS feed.
 */
package social.tbone.bridge

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import social.tbone.di.ImageClientProvider
import social.tbone.logging.TLog

@Singleton
class SocialBridgeFetcher @Inject constructor(
    private val facebookFetcher: FacebookProfileFetcher
) {
    /**
     * Records which base client instance the cached derived client was built from. It is volatile,
     * like derived, so writes made on one thread are visible to the others.
     */
    @Volatile
    private var derivedFrom: OkHttpClient? = null

    @Volatile
    private var derived: OkHttpClient? = null

    private val lenientJson = Json { ignoreUnknownKeys = true; isLenient = true }

    // Rebuilds the derived client whenever the shared base client instance changes.
    private fun httpClient(): OkHttpClient {
        val base = ImageClientProvider.client
        // The cache is reused only when the base is the very same instance (===), not an equal
        // one. A replaced base client therefore triggers a rebuild.
        derived?.let { if (derivedFrom === base) return it }
        val built = base.newBuilder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
        derived = built
        derivedFrom = base
        return built
    }

    /**
     * Only the Facebook branch can yield null; the other branches either return parsed data or
     * throw. enrichProfile and includeDesktopForComments reach only the Facebook fetcher. The when
     * is exhaustive, so a new BridgePlatform value needs a branch here.
     */
    suspend fun fetch(
        platform: BridgePlatform,
        canonicalUrl: String,
        enrichProfile: Boolean = false,
        includeDesktopForComments: Boolean = false
    ): FacebookProfileData? = when (platform) {
        BridgePlatform.FACEBOOK -> facebookFetcher.fetch(
            canonicalUrl,
            enrichProfile,
            includeDesktopForComments
        )
        BridgePlatform.BLUESKY -> fetchBluesky(canonicalUrl)
        BridgePlatform.MASTODON -> fetchMastodon(canonicalUrl)
        BridgePlatform.TELEGRAM -> fetchTelegram(canonicalUrl)
    }

    suspend fun fetchPinnedCommentForPost(
        platform: BridgePlatform,
        permalinkUrl: String,
        pageId: String?,
        pageName: String,
        canonicalUrl: String
    ): FacebookPinnedCommentData? = when (platform) {
        BridgePlatform.FACEBOOK -> facebookFetcher.fetchPinnedCommentForPost(
            permalinkUrl,
            pageId,
            pageName,
            canonicalUrl
        )
        // Pinned comments exist only for Facebook; the other platforms return null rather than
        // throwing.
        BridgePlatform.BLUESKY, BridgePlatform.MASTODON, BridgePlatform.TELEGRAM -> null
    }

    /**
     * Image downloads go through the Facebook fetcher whatever the source platform is.
     */
    suspend fun downloadImageToFile(
        imageUrl: String,
        stagingDir: File,
        prefix: String = "bridge-img"
    ): File? = facebookFetcher.downloadImageToFile(imageUrl, stagingDir, prefix)

    private suspend fun fetchBluesky(canonicalUrl: String): FacebookProfileData {
        return withContext(Dispatchers.IO) {
            val actor = SocialBridgeUrlNormalizer.extractBlueskyActor(canonicalUrl)
                ?: throw IOException("Invalid Bluesky handle or URL.")
            // The actor is URL-encoded for the query string, so for example "did:plc:abc" becomes
            // "did%3Aplc%3Aabc".
            val encoded = URLEncoder.encode(actor, "UTF-8")
            val profileUrl =
                "https://public.api.bsky.app/xrpc/app.bsky.actor.getProfile?actor=$encoded"
            val feedUrl =
                "https://public.api.bsky.app/xrpc/app.bsky.feed.getAuthorFeed?actor=$encoded&limit=25&filter=posts_with_replies"

            // The two requests run one after the other. If the profile request fails, the feed is
            // never requested and the IOException propagates to the caller.
            val profileJson = getString(profileUrl, "application/json", "Bluesky profile")
            val feedJson = getString(feedUrl, "application/json", "Bluesky feed")
            BlueskyBridgeParser.parse(profileJson, feedJson, canonicalUrl)
        }
    }

    private suspend fun fetchMastodon(canonicalUrl: String): FacebookProfileData {
        return withContext(Dispatchers.IO) {
            val handle = SocialBridgeUrlNormalizer.parseMastodonHandle(canonicalUrl)
                ?: throw IOException("Invalid Mastodon / Fediverse handle or URL.")
            val encodedAcct = URLEncoder.encode(handle.username, "UTF-8")
            val host = handle.instanceHost
            // runCatching turns any failure in lookup, ID extraction, statuses or parsing into a
            // result, so that the RSS fallback can run.
            val api = runCatching {
                val lookupUrl = "https://$host/api/v1/accounts/lookup?acct=$encodedAcct"
                val lookupJson = getString(lookupUrl, "application/json", "Mastodon account lookup")
                // The lookup must return an "id" that is a non-blank JSON primitive. A missing,
                // null, blank or object-valued id throws, which also leads to the RSS fallback.
                val accountId = (lenientJson.parseToJsonElement(lookupJson).jsonObject["id"] as? JsonPrimitive)
                    ?.contentOrNull?.takeIf { it.isNotBlank() }
                    ?: throw IOException("Mastodon account lookup returned no ID")
                val statusesUrl =
                    "https://$host/api/v1/accounts/$accountId/statuses?exclude_reblogs=true&limit=25"
                val statusesJson = getString(statusesUrl, "application/json", "Mastodon statuses")
                MastodonBridgeParser.parseApiResponses(lookupJson, statusesJson, handle)
            }
            api.exceptionOrNull()?.let {
                TLog.w(it, "social-bridge: Mastodon API failed for %s, trying RSS fallback", canonicalUrl)
            }
            // When the API path succeeded, this returns its result from the withContext block and
            // skips RSS.
            api.getOrNull()?.let { return@withContext it }

            // The feed address is formed by appending ".rss" to the handle's canonical URL.
            val rssUrl = handle.canonicalUrl + ".rss"
            // The broad Accept header admits RSS, generic XML or any other type for the feed.
            val rss = getString(rssUrl, "application/rss+xml, application/xml, text/xml, */*", "Fediverse RSS feed")
            MastodonBridgeParser.parseRssFallback(rss, handle)
                ?: throw IOException("Could not read public posts from ${handle.displayHandle}.")
        }
    }

    private suspend fun fetchTelegram(canonicalUrl: String): FacebookProfileData {
        return withContext(Dispatchers.IO) {
            val channel = SocialBridgeUrlNormalizer.normalizeTelegramChannel(canonicalUrl)
                ?: throw IOException("Invalid Telegram channel username or t.me link.")
            // The /s/ path of t.me is requested for the channel's public HTML page, which is then
            // parsed.
            val html = getString(
                "https://t.me/s/$channel",
                "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8",
                "Telegram channel"
            )
            // A null from the parser means no channel content was found, and it becomes an
            // IOException.
            TelegramBridgeParser.parseChannelHtml(html, channel)
                ?: throw IOException(
                    "Could not read public Telegram channel @$channel. Make sure it is a public channel (not a private group)."
                )
        }
    }

    /**
     * Performs a blocking GET and returns the body text. Callers run it inside Dispatchers.IO. A
     * non-2xx response or a blank body throws IOException prefixed with errorLabel, e.g. "Bluesky
     * feed request failed (HTTP 404)".
     */
    private fun getString(url: String, accept: String, errorLabel: String): String {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", DESKTOP_UA)
            .header("Accept", accept)
            .header("Accept-Language", "en-US,en;q=0.9")
            .get()
            .build()

        // use closes the response on every path, including when an exception is thrown.
        httpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("$errorLabel request failed (HTTP ${response.code})")
            }
            // A missing body becomes an empty string, which the blank check then rejects.
            val body = response.body?.string().orEmpty()
            if (body.isBlank()) throw IOException("$errorLabel returned an empty response")
            return body
        }
    }

    companion object {
        /**
         * This desktop browser User-Agent is sent on every request made through getString.
         */
        private const val DESKTOP_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36"
    }
}
