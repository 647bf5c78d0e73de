/*
 * Checks the desktop platform layer: the JSON state store with its dead-man switch and security
 * settings, per-OS storage paths, the background scheduler, and Tor proxy detection. The store
 * test writes through one DesktopStateStore and reads through a new one on the same file, so it
 * checks what reached disk. It also checks that corrupt JSON reads back as defaults and that
 * wipeAll deletes the file. The Tor test opens a real listening socket and checks that detection
 * picks it over a closed port. HTTP clients are expected to route through the detected proxy, or
 * through a fixed local address when none is found and the kill switch is on.
 */
package social.tbone

import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import social.tbone.platform.TorProxyEndpoint
import social.tbone.platform.TorProxyProtocol
import social.tbone.platform.desktop.DesktopAppStateData
import social.tbone.platform.desktop.DesktopBackgroundScheduler
import social.tbone.platform.desktop.DesktopRelayPublisher
import social.tbone.platform.desktop.DesktopStateStore
import social.tbone.platform.desktop.DesktopStoragePaths
import social.tbone.platform.desktop.DesktopTorProxyProvider

class DesktopPlatformTest {
    @Test
    fun `state store reads defaults, updates dead-man switch and security, and wipes`() {
        // The data directory comes from the given XDG_DATA_HOME temp directory, so the test never
        // touches the real user's home.
        val paths = DesktopStoragePaths(env = mapOf("XDG_DATA_HOME" to Files.createTempDirectory("xdg").toString()), osName = "Linux")
        paths.ensureDirectories()
        val file = File(paths.dataDir, "state.json")
        val store = DesktopStateStore(file)
        // Nothing has been written yet, so read is expected to return the default relays.
        assertEquals(DesktopAppStateData().relays, store.read().relays)
        store.update { s ->
            s.copy(
                deadManSwitch = s.deadManSwitch.copy(enabled = true, intervalHours = 0, lastCheckInSec = 1000),
                security = s.security.copy(torRequired = true, customTorPort = 9150, pinHash = " "),
            )
        }
        val read = DesktopStateStore(file).read()
        assertEquals(4600, read.deadManSwitch.deadlineSec())
        // Expiry is inclusive: at exactly the deadline second the switch counts as expired.
        assertTrue(read.deadManSwitch.isExpired(nowSec = 4600))
        assertFalse(read.deadManSwitch.copy(enabled = false).isExpired(nowSec = 9999))
        assertEquals(9150, read.security.customTorPort)
        assertFalse(read.security.pinEnabled)
        file.writeText("{not json")
        // Unreadable JSON is expected to give defaults; the dead-man switch field is replaced by
        // its default before comparing, so that field is not checked.
        assertEquals(DesktopAppStateData(), store.read().copy(deadManSwitch = DesktopAppStateData().deadManSwitch))
        store.wipeAll()
        assertFalse(file.exists())
        assertTrue(paths.configDir.endsWith("/.config/tpost") || paths.configDir.contains(".config"))
        // With a Mac OS name the cache path comes from userHome under Library/Caches.
        assertTrue(DesktopStoragePaths(osName = "Mac OS X", userHome = "/h").cacheDir == "/h/Library/Caches/tpost")
    }

    @Test
    fun `scheduler runs one-shot and periodic jobs and cancels them`() {
        val scheduler = DesktopBackgroundScheduler()
        try {
            val once = CountDownLatch(1)
            // A negative delay still runs the job, and the latch waits at most five seconds.
            scheduler.scheduleOneShot("once", -50) { once.countDown() }
            assertTrue(once.await(5, TimeUnit.SECONDS))
            val ticks = AtomicInteger()
            val three = CountDownLatch(3)
            // error throws before also can run, so this job never counts down; the latch is
            // released by tick2 alone, and the check below shows the throwing job stays scheduled.
            scheduler.schedulePeriodic("tick", 0, 20) { error("boom ${ticks.incrementAndGet()}").also { three.countDown() } }
            scheduler.schedulePeriodic("tick2", 0, 20) { ticks.incrementAndGet(); three.countDown() }
            assertTrue(three.await(5, TimeUnit.SECONDS))
            // A one-minute delay keeps this job pending long enough to appear among the active
            // ids.
            scheduler.scheduleOneShot("later", 60_000) {}
            assertEquals(setOf("tick", "tick2", "later"), scheduler.activeJobIds())
            scheduler.cancel("later")
            assertEquals(setOf("tick", "tick2"), scheduler.activeJobIds())
        } finally {
            // Shutdown sits in finally so the periodic jobs stop even when an assertion fails.
            scheduler.shutdown()
        }
    }

    @Test
    fun `tor detection finds a listening proxy and clients route through it or fail closed`() {
        // ServerSocket(0) binds a free port, giving an endpoint that accepts connections.
        ServerSocket(0).use { socks ->
            val endpoint = TorProxyEndpoint("127.0.0.1", socks.localPort, TorProxyProtocol.SOCKS5)
            // Port 1 comes first and is not expected to accept connections, so detection must skip
            // it and return the second endpoint.
            val provider = DesktopTorProxyProvider(listOf(TorProxyEndpoint("127.0.0.1", 1, TorProxyProtocol.SOCKS5), endpoint))
            assertEquals(endpoint, provider.detectLocalTor(250))
            assertEquals(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socks.localPort)), provider.buildHttpClient(true).proxy)
            assertNull(provider.buildHttpClient(false).proxy)
        }
        val none = DesktopTorProxyProvider(listOf(TorProxyEndpoint("127.0.0.1", 1, TorProxyProtocol.SOCKS5)))
        assertNull(none.detectLocalTor(100))
        // With no proxy found and the default kill switch, the client still gets a fixed local
        // proxy address, so requests fail rather than go direct.
        assertEquals(InetSocketAddress("127.0.0.1", 9), none.buildHttpClient(true, null).proxy?.address())
        assertNull(none.buildHttpClient(true, null, killSwitch = false).proxy)
        // A relay publisher with torRequired false is expected to connect directly.
        assertNull(DesktopRelayPublisher(none).buildClient(torRequired = false).proxy)
    }
}
