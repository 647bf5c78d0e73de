/*
 * Drives the social bridge end to end against saved pages on a local mock web server: fetching
 * Facebook, Bluesky, Mastodon and Telegram profiles, staging images, building and signing notes,
 * normalizing profile URLs, and sealing bridge backups. The init block puts an interceptor on the
 * client held by ImageClientProvider. The interceptor sends every outgoing request to the server
 * and carries the original host in an X-Host header. The dispatcher then picks a saved page from
 * that host plus the path. Tests therefore reach the bridge's real hostnames without network
 * access, and any route the dispatcher does not list answers 404.
 */
package social.tbone

import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import social.tbone.bridge.BridgePlatform
import social.tbone.bridge.ExportedBridgeAccount
import social.tbone.bridge.ExportedBridgeConfig
import social.tbone.bridge.FacebookBridgeBackupCrypto
import social.tbone.bridge.FacebookBridgeBackupPayload
import social.tbone.bridge.FacebookBridgeNoteBuilder
import social.tbone.bridge.FacebookProfileFetcher
import social.tbone.bridge.FacebookUrlNormalizer
import social.tbone.bridge.SocialBridgeFetcher
import social.tbone.bridge.SocialBridgeUrlNormalizer
import social.tbone.bridge.UploadedBridgeMedia
import social.tbone.di.ImageClientProvider
import social.tbone.platform.desktop.DesktopKeyVault
import social.tbone.platform.desktop.DesktopLocalKeySigner

class BridgeTest {
    /**
     * Loads a saved page from test resources under /bridge/; the !! makes a missing resource fail
     * the test at once.
     */
    private fun page(name: String) = javaClass.getResource("/bridge/$name")!!.readText()

    /** Saved pages keyed by "host path"; everything else is a 404. */
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The request already points at the mock server, so the host that was asked for
                // comes only from the X-Host header set by the interceptor; for example a request
                // for the Bluesky profile endpoint produces the key "public.api.bsky.app
                // /xrpc/app.bsky.actor.getProfile".
                val key = request.getHeader("X-Host") + " " + request.requestUrl!!.encodedPath
                val body = when (key) {
                    "www.facebook.com /plugins/page.php" -> page("fb-plugin.html")
                    "www.facebook.com /NASA/posts/1" -> page("fb-permalink.html")
                    "public.api.bsky.app /xrpc/app.bsky.actor.getProfile" -> page("bsky-profile.json")
                    "public.api.bsky.app /xrpc/app.bsky.feed.getAuthorFeed" -> page("bsky-feed.json")
                    "api.example /api/v1/accounts/lookup" -> page("masto-account.json")
                    "api.example /api/v1/accounts/42/statuses" -> page("masto-statuses.json")
                    "rss.example /@bob.rss" -> page("masto.rss")
                    "t.me /s/durov" -> page("telegram.html")
                    "cdn.example /p.png" -> return MockResponse().setHeader("Content-Type", "image/png").setBody("PNGDATA")
                    else -> return MockResponse().setResponseCode(if (key.startsWith("rss.example /api")) 500 else 404)
                }
                // Only the listed text pages reach this line; the image and error cases have
                // already returned their own responses.
                return MockResponse().setBody(body)
            }
        }
    }

    /**
     * Property initializers and init blocks run in declaration order, so server already exists
     * here; the interceptor reads its host and port only when a request is made.
     */
    init {
        // The caller points the shared client at the local server holding the saved pages.
        ImageClientProvider.update(OkHttpClient.Builder().addInterceptor { chain ->
            val req = chain.request()
            // The path and query stay as they were; only scheme, host and port change, so the
            // dispatcher still sees the real encoded path.
            val url = req.url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()
            chain.proceed(req.newBuilder().url(url).header("X-Host", req.url.host).build())
        }.build())
    }

    /**
     * One fetcher per test instance, built on a Facebook fetcher, serves every platform used
     * below.
     */
    private val fetcher = SocialBridgeFetcher(FacebookProfileFetcher())

    /**
     * Stops this instance's mock server after each test so its port and threads do not outlive the
     * test.
     */
    @AfterTest
    fun stop() = server.shutdown()

    @Test
    fun `facebook page with pinned comment, image download and a note that signs`() = runBlocking {
        val url = FacebookUrlNormalizer.normalize("m.facebook.com/NASA/?ref=x")!!
        val profile = assertNotNull(fetcher.fetch(BridgePlatform.FACEBOOK, url))
        assertEquals("NASA", profile.name)
        assertEquals("123", profile.pageId)
        val post = profile.posts.single()
        assertEquals(listOf("https://cdn.example/p.png"), post.imageUrls)

        // The permalink is served from fb-permalink.html, and the pinned comment's URL and
        // explicit-pin flag are read from that page.
        val pinned = assertNotNull(fetcher.fetchPinnedCommentForPost(BridgePlatform.FACEBOOK, "$url/posts/1", "123", "NASA", url))
        assertEquals(listOf("https://nasa.gov/x"), pinned.extractedUrls)
        assertTrue(pinned.isExplicitlyPinned)
        // The same arguments with the Bluesky platform are expected to give null, not an error.
        assertNull(fetcher.fetchPinnedCommentForPost(BridgePlatform.BLUESKY, "$url/posts/1", "123", "NASA", url))

        // Only cdn.example /p.png answers with an image, so a staged file is expected only for
        // that URL.
        val staged = assertNotNull(fetcher.downloadImageToFile(post.imageUrls.single(), Files.createTempDirectory("img").toFile()))
        assertEquals("PNGDATA", staged.readText())
        assertTrue(staged.name.startsWith("bridge-img-") && staged.name.endsWith(".png"))
        // A 404 image yields null instead of throwing, and the same directory is reused.
        assertNull(fetcher.downloadImageToFile("https://cdn.example/missing.png", staged.parentFile))

        val media = UploadedBridgeMedia("https://blossom.example/ab.png", "image/png", "ab", 7, 10, 20)
        // The expected content joins post text, link preview, uploaded media URL and source
        // permalink with blank lines, since includeSourceLink is true.
        val note = FacebookBridgeNoteBuilder.buildNote(PUB_A, post.copy(permalinkUrl = "$url/posts/1"), listOf(media), includeSourceLink = true, nowSec = 1_700_000_100)
        assertEquals("Launch day #Space\n\nArtemis (nasa.gov)\n\nhttps://blossom.example/ab.png\n\n$url/posts/1", note.content)
        // The note time is expected to sit 100 seconds before nowSec, so it is not taken from
        // nowSec.
        assertEquals(1_700_000_000, note.createdAt)
        // Each tag is a list of JSON elements; a string primitive prints with quotes, so
        // JsonPrimitive("t") prints as "t" inside quotes and the trim strips them.
        assertEquals(listOf("imeta", "t"), note.tags.map { it[0].toString().trim('"') })
        // The vault file lives in a fresh temp directory, and the lambda supplies the passphrase
        // used to protect the stored key.
        val vault = DesktopKeyVault(File(Files.createTempDirectory("v").toFile(), "k")) { "p".toCharArray() }.apply { putPrivateKey(PUB_A, PRIV_A) }
        assertEquals(PUB_A, DesktopLocalKeySigner(PUB_A, vault).signEvent(note).getOrThrow().pubkey)
        // The reply goes to a 64-character event id whose time is 1_700_000_099, and its own
        // createdAt is expected to be nowSec.
        val reply = FacebookBridgeNoteBuilder.buildPinnedCommentReply(PUB_A, "e".repeat(64), 1_700_000_099, pinned, emptyList(), nowSec = 1_700_000_100)
        assertEquals(1_700_000_100, reply.createdAt)
        assertEquals("More at https://nasa.gov/x", reply.content)
    }

    @Test
    fun `bluesky, mastodon by api and by rss, and telegram profiles with posts`() = runBlocking {
        // The mixed-case handle in the URL is expected to come back lowercased in canonicalUrl.
        val bsky = assertNotNull(fetcher.fetch(BridgePlatform.BLUESKY, "https://bsky.app/profile/Alice.bsky.social"))
        assertEquals("https://bsky.app/profile/alice.bsky.social", bsky.canonicalUrl)
        val first = bsky.posts.single()
        assertEquals(listOf("https://cdn.example/i.jpg"), first.imageUrls)
        assertEquals("link https://x.example/longer/path", first.pinnedComment?.text)

        // The @user@host form makes the fetcher use api.example, which resolves the account
        // through lookup and then reads statuses for account 42.
        val api = assertNotNull(fetcher.fetch(BridgePlatform.MASTODON, "@bob@api.example"))
        assertEquals("Bob", api.name)
        assertEquals("cw", api.posts.single().contentWarning)
        assertEquals("Hi #tag", api.posts.single().text)
        assertEquals(listOf("https://l.example"), api.posts.single().pinnedComment?.extractedUrls)
        assertNull(api.avatarUrl)

        // Here the API routes on rss.example answer 500, so name, bio and posts are expected to
        // come from the served RSS feed.
        val rss = assertNotNull(fetcher.fetch(BridgePlatform.MASTODON, "https://rss.example/@bob"))
        assertEquals("Bob RSS", rss.name)
        // One description is entity-escaped HTML, the other CDATA; both come out as plain text.
        assertEquals("feed bio", rss.bio)
        assertEquals(listOf("Fresh from the kiln", "Hello fedi"), rss.posts.map { it.text })
        assertEquals(listOf("https://rss.example/i.png"), rss.posts[1].imageUrls)

        val tg = assertNotNull(fetcher.fetch(BridgePlatform.TELEGRAM, "https://t.me/s/durov"))
        assertEquals("Durov's Channel", tg.name)
        assertEquals("Hello world\nline", tg.posts.single().text)
        assertEquals("https://t.me/durov/10", tg.posts.single().permalinkUrl)

        // A URL on a host other than Bluesky is refused with this exact message before anything is
        // fetched.
        assertEquals("Invalid Bluesky handle or URL.", assertFailsWith<IOException> { fetcher.fetch(BridgePlatform.BLUESKY, "https://example.com/x") }.message)
        assertFailsWith<IOException> { fetcher.fetch(BridgePlatform.TELEGRAM, "t.me/ab") }
        // gone.example has no route, so the dispatcher answers 404 and the error message is
        // expected to carry the status.
        assertTrue(assertFailsWith<IOException> { fetcher.fetch(BridgePlatform.MASTODON, "@nobody@gone.example") }.message!!.contains("HTTP 404"))
    }

    @Test
    fun `url normalizers accept handles and urls and refuse the rest`() {
        // A /people/Name/id/ URL is rewritten to the numeric profile.php?id= form.
        assertEquals("https://www.facebook.com/profile.php?id=42", FacebookUrlNormalizer.normalize("https://www.facebook.com/people/Jane/42/"))
        assertEquals("https://www.facebook.com/zuck", FacebookUrlNormalizer.normalize("@zuck"))
        // Paths such as login are refused even on the Facebook host.
        assertNull(FacebookUrlNormalizer.normalize("facebook.com/login"))
        assertNull(FacebookUrlNormalizer.normalize("example.com"))
        assertEquals("id:42", FacebookUrlNormalizer.displayHandle("https://www.facebook.com/profile.php?id=42"))

        assertEquals("did:plc:abc", SocialBridgeUrlNormalizer.extractBlueskyActor("did:plc:abc"))
        assertEquals("alice.bsky.social", SocialBridgeUrlNormalizer.extractBlueskyActor("@Alice.bsky.social"))
        // A bare name with no dot is neither a handle nor a DID, so it is refused.
        assertNull(SocialBridgeUrlNormalizer.extractBlueskyActor("alice"))
        // The host is lowercased and the status id is dropped, but the username keeps its case.
        val handle = SocialBridgeUrlNormalizer.parseMastodonHandle("https://Mastodon.Social/@Gargron/123")!!
        assertEquals("https://mastodon.social/@Gargron", handle.canonicalUrl)
        assertEquals("@Gargron@mastodon.social", handle.displayHandle)
        // A profile viewed through another instance resolves to the account's own instance named
        // after the second @.
        assertEquals("https://mastodon.social/@alice", SocialBridgeUrlNormalizer.parseMastodonHandle("https://fosstodon.org/@alice@mastodon.social")!!.canonicalUrl)
        assertNull(SocialBridgeUrlNormalizer.parseMastodonHandle("https://mastodon.social/about"))
        assertEquals("durov", SocialBridgeUrlNormalizer.normalizeTelegramChannel("@durov"))
        assertNull(SocialBridgeUrlNormalizer.normalizeTelegramChannel("https://example.com/durov"))
    }

    @Test
    fun `bridge backup encrypts and decrypts and refuses a wrong passphrase`() {
        val payload = FacebookBridgeBackupPayload(
            exportedAt = 1,
            account = ExportedBridgeAccount(PUB_A, PRIV_A),
            bridge = ExportedBridgeConfig(fbUrl = "https://www.facebook.com/NASA", fbName = "NASA", nostrPubkey = PUB_A, createdAt = 1),
        )
        // The iteration count is passed in explicitly; the decrypt calls do not pass one.
        val sealed = FacebookBridgeBackupCrypto.encrypt(payload, "long passphrase", iterations = 100_000)
        assertEquals(payload, FacebookBridgeBackupCrypto.decrypt(sealed, "long passphrase"))
        // A wrong passphrase shows up as IllegalArgumentException with a message that does not say
        // which of the two failures happened.
        assertEquals("Wrong passphrase or corrupted backup file.", assertFailsWith<IllegalArgumentException> { FacebookBridgeBackupCrypto.decrypt(sealed, "wrong passphrase") }.message)
        // A short passphrase is refused when encrypting.
        assertFailsWith<IllegalArgumentException> { FacebookBridgeBackupCrypto.encrypt(payload, "short") }
        // The bridge's nostrPubkey differs from the account key, and either encrypt or decrypt is
        // expected to refuse the mismatch.
        assertFailsWith<IllegalArgumentException> { FacebookBridgeBackupCrypto.encrypt(payload.copy(bridge = payload.bridge.copy(nostrPubkey = PUB_B)), "long passphrase", 100_000).let { FacebookBridgeBackupCrypto.decrypt(it, "long passphrase") } }
        // Worked example: "Café Page" loses the accented letter and becomes "caf-page" in
        // lowercase, and the Telegram platform adds "tg".
        assertEquals("tpost-bridge-tg-caf-page.tpost-bridge", FacebookBridgeBackupCrypto.suggestedFileName("Café Page", BridgePlatform.TELEGRAM))
    }
}
