package social.tbone

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import social.tbone.nostr.UnsignedEvent
import social.tbone.platform.desktop.DesktopKeyVault
import social.tbone.platform.desktop.DesktopLocalKeySigner
import social.tbone.platform.desktop.DesktopRelayPublisher
import social.tbone.platform.desktop.DesktopTorProxyProvider

class PublishTest {
    /**
     * Starts relay.py on a free local port and blocks until it reports that it is listening.
     */
    private val relay = StubServer("relay.py")
    private val vault = DesktopKeyVault(File(Files.createTempDirectory("v").toFile(), "k")) { "pass".toCharArray() }
        .apply { putPrivateKey(PUB_A, PRIV_A) }
    /**
     * The publisher is given an empty list for its proxy provider.
     */
    private val publisher = DesktopRelayPublisher(DesktopTorProxyProvider(emptyList()))

    @AfterTest
    fun stop() = relay.close()

    @Test
    fun `a signed note is accepted by the relay, a broken one refused, bad urls dropped`() = runBlocking {
        val event = DesktopLocalKeySigner(PUB_A, vault).signEvent(UnsignedEvent(PUB_A, 1_700_000_000, 1, emptyList(), "gm")).getOrThrow()
        val url = "ws://127.0.0.1:${relay.port}"
        // The URL with a trailing slash and the one with an uppercase scheme count as the same
        // relay, since only one accepted entry results. The https URL is dropped from every list,
        // and port 1 refuses connections, so it is listed as failed.
        val report = publisher.publish(event, listOf(url, "$url/", "WS://127.0.0.1:${relay.port}", "https://not-a-relay", "ws://127.0.0.1:1"), timeoutMs = 5_000)
        assertEquals(event.id, report.eventId)
        assertEquals(listOf(url), report.acceptedRelays)
        assertEquals(listOf("ws://127.0.0.1:1"), report.failedRelays)
        assertTrue(report.succeeded)

        // Changing the content after signing leaves the id and signature stale, so the relay
        // refuses the event.
        val broken = publisher.publish(event.copy(content = "gn"), listOf(url), timeoutMs = 5_000)
        assertEquals(listOf(url), broken.rejectedRelays)
        assertFalse(broken.succeeded)
    }
}
