/*
 * Exercises Blossom upload, listing and mirroring against two local StubServer instances built
 * from blossom.py. Each test instance gets its own temporary folder and a key vault holding PRIV_A
 * under PUB_A. It also gets a fresh state store and a relay publisher given an empty list for its
 * Tor proxy provider. The first test follows one blob from engine upload to storage, listing and
 * mirroring onto the second server. The second test checks the refusals: a wrong hash, no active
 * account, every server failing and a missing file. It also checks candidate ordering.
 */
package social.tbone

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import social.tbone.media.blossom.BlossomAuth
import social.tbone.media.blossom.BlossomClient
import social.tbone.media.blossom.BlossomServerPool
import social.tbone.platform.desktop.DesktopKeyVault
import social.tbone.platform.desktop.DesktopLocalKeySigner
import social.tbone.platform.desktop.DesktopRelayPublisher
import social.tbone.platform.desktop.DesktopStateStore
import social.tbone.platform.desktop.DesktopTPostEngine
import social.tbone.platform.desktop.DesktopTorProxyProvider

class BlossomTest {
    private val first = StubServer("blossom.py")
    private val second = StubServer("blossom.py")
    private val dir = Files.createTempDirectory("blossom").toFile()
    /**
     * The passphrase callback always answers "pass", and PUB_A's key is stored up front so the
     * engine can sign for that account.
     */
    private val vault = DesktopKeyVault(File(dir, "keys")) { "pass".toCharArray() }.apply { putPrivateKey(PUB_A, PRIV_A) }
    private val store = DesktopStateStore(File(dir, "state.json"))
    private val publisher = DesktopRelayPublisher(DesktopTorProxyProvider(emptyList()))
    private val client = OkHttpClient()
    private val base = "http://127.0.0.1:${first.port}"

    @AfterTest
    fun stop() {
        // Both stubs are closed after every test, so ports are not left open between tests.
        first.close(); second.close()
    }

    @Test
    fun `engine uploads past a dead server, stores the blob, lists it and mirrors it`() = runBlocking {
        // Port 1 on loopback is expected to refuse connections, so the default server fails. The
        // upload must then land on base, which is listed with a trailing slash but stored without
        // it.
        store.update { it.copy(activePubkeyHex = PUB_A, blossomServers = listOf("http://127.0.0.1:1", "$base/"), defaultBlossomServer = "http://127.0.0.1:1") }
        val file = File(dir, "cat.png").apply { writeBytes(ByteArray(3000) { (it * 7).toByte() }) }
        // The engine uploads a 3000-byte file named .png, which the test expects to be typed
        // image/png.
        val blob = DesktopTPostEngine(store, publisher, vault).uploadFileToBlossom(file, preferredServer = null)
        val sha = BlossomClient.sha256Hex(file)
        assertEquals(sha, blob.sha256)
        assertEquals(base, blob.server)
        assertEquals("image/png", blob.mime)
        assertEquals(listOf(blob), store.read().mediaBlobs)
        // The returned URL must serve back exactly the uploaded bytes.
        client.newCall(Request.Builder().url(blob.url).build()).execute().use { assertTrue(it.body!!.bytes().contentEquals(file.readBytes())) }

        // The pubkey is given in uppercase, yet the listing must still find the blob.
        val listed = publisher.listBlossomBlobs(base, PUB_A.uppercase(), null, client)
        assertEquals(listOf(sha), listed.map { it.sha256 })
        assertEquals(3000L, listed.single().size)

        // The target keeps the type the source served, also for a blob URL without an extension.
        val signer = DesktopLocalKeySigner(PUB_A, vault)
        val target = "http://127.0.0.1:${second.port}"
        val jpeg = DesktopTPostEngine(store, publisher, vault).uploadFileToBlossom(File(dir, "dog.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }, null)
        // One blob is mirrored from its returned URL and one from a bare "<base>/<sha>" URL with
        // no extension.
        for ((url, hash, size) in listOf(Triple(blob.url, sha, 3000L), Triple("$base/${jpeg.sha256}", jpeg.sha256, 3L))) {
            val auth = BlossomAuth.header(signer, "upload", "mirror", hash, size, listOf(target))
            assertEquals(hash, assertNotNull(publisher.mirrorBlossomBlob(url, target, auth, client)).sha256)
        }
        val onTarget = publisher.listBlossomBlobs(target, PUB_A, null, client).associate { it.sha256 to it.type }
        // The target must report the types the source served: image/png for the first blob and
        // image/jpeg for the second.
        assertEquals<Map<String?, String?>>(mapOf(sha to "image/png", jpeg.sha256 to "image/jpeg"), onTarget)
    }

    @Test
    fun `upload refuses a wrong hash, a missing account and an all-failing server list`() = runBlocking {
        val file = File(dir, "a.txt").apply { writeText("abc") }
        val signer = DesktopLocalKeySigner(PUB_A, vault)
        // A hash that does not match the file's content.
        val wrong = "0".repeat(64)
        val auth = BlossomAuth.header(signer, "upload", "x", wrong, 3, listOf(base))
        // The stub is expected to answer 409, which shows in the "HTTP <code>: ..." message.
        val error = assertFailsWith<java.io.IOException> { BlossomClient(client).upload(file, "text/plain", base, auth, wrong, "txt") }
        assertTrue(error.message!!.contains("409"))

        val engine = DesktopTPostEngine(store, publisher, vault)
        // The store has no active account yet, so the upload fails with IllegalStateException.
        assertFailsWith<IllegalStateException> { engine.uploadFileToBlossom(file, null) }
        // Only the dead server remains, since an ftp default is not an http(s) URL. The failure
        // message must name the loopback server.
        store.update { it.copy(activePubkeyHex = PUB_A, blossomServers = listOf("http://127.0.0.1:1"), defaultBlossomServer = "ftp://x") }
        val all = assertFailsWith<IllegalStateException> { engine.uploadFileToBlossom(file, null) }
        assertTrue(all.message!!.startsWith("Upload failed on all Blossom servers: 127.0.0.1:"))
        // A file that does not exist gives IllegalArgumentException instead.
        assertFailsWith<IllegalArgumentException> { engine.uploadFileToBlossom(File(dir, "missing"), null) }

        assertEquals(
            listOf("https://b.example", "https://a.example", "https://c.example"),
            BlossomServerPool.orderedCandidates(listOf("https://A.example/", "https://c.example", "nope"), "https://b.example", "https://a.example"),
        )
    }
}
