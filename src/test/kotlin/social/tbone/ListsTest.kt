/*
 * Checks relay-list file import and export, relay and Blossom server lists read from signed Nostr
 * events, and geohash decoding with nearest-relay selection. The relay-list test round-trips
 * exported files and feeds parse plain text, JSON objects, a kind 3 event, blank input and an
 * oversized list. The published-list test signs kind 10002 and 10063 events with a key from a temp
 * vault, then checks dedup, marker and URL filtering on the tags.
 */
package social.tbone

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import social.tbone.lists.PublishedRelayLists
import social.tbone.lists.RelayFileFormat
import social.tbone.nostr.UnsignedEvent
import social.tbone.nostr.geohash.Geohash
import social.tbone.nostr.geohash.GeohashRelays
import social.tbone.platform.desktop.DesktopKeyVault
import social.tbone.platform.desktop.DesktopLocalKeySigner

class ListsTest {
    @Test
    fun `relay list exports and re-imports in every accepted shape`() {
        val markers = listOf(RelayFileFormat.RelayMarker("wss://a.example", "read"), RelayFileFormat.RelayMarker("wss://b.example"))
        // A leading byte-order mark is expected to be ignored by parse.
        val parsed = RelayFileFormat.parse("\uFEFF" + RelayFileFormat.exportWithMarkers(PUB_A, markers, 5))
        assertEquals(markers, parsed.relaysWithMarkers)
        assertEquals(PUB_A, parsed.ownerPubkey)
        // Export is expected to normalize upper-case schemes and hosts and drop trailing slashes.
        assertEquals(listOf("wss://a.example", "wss://b.example"), RelayFileFormat.parse(RelayFileFormat.export(PUB_A, listOf("WSS://A.example/", "wss://b.example"))).relays)
        // The comment line is ignored, commas and spaces both separate entries, and the nostr:
        // prefix is stripped; the https URL is the one skipped entry.
        val plain = RelayFileFormat.parse("# mine\nwss://c.example, ws://d.example\nhttps://web.example nostr:wss://e.example")
        assertEquals(listOf("wss://c.example", "ws://d.example", "wss://e.example"), plain.relays)
        assertEquals(1, plain.skipped)
        // Marker case does not matter, and the bare number 7 in the array is ignored.
        assertEquals(listOf("wss://f.example"), RelayFileFormat.parse("""{"relays":[{"url":"wss://f.example","marker":"Write"}, 7]}""").relays)
        assertTrue(RelayFileFormat.parse("""{"kind":3,"tags":[]}""").error!!.contains("kind 3"))
        assertEquals("The file is empty.", RelayFileFormat.parse("  ").error)
        // 201 relays exceed the 200 limit, so the whole file is refused with an error rather than
        // cut short.
        assertTrue(RelayFileFormat.parse((1..201).joinToString("\n") { "wss://r$it.example" }).error!!.contains("more than 200"))
        // A URL with user info is refused.
        assertNull(RelayFileFormat.normalizeRelayUrl("wss://user@host.example"))
    }

    @Test
    fun `published relay and blossom lists come out of signed events`() = runBlocking {
        val vault = DesktopKeyVault(File(Files.createTempDirectory("v").toFile(), "k")) { "p".toCharArray() }.apply { putPrivateKey(PUB_A, PRIV_A) }
        val signer = DesktopLocalKeySigner(PUB_A, vault)
        // Builds a tag as a JSON array of strings, such as ["r", url, marker].
        fun tag(vararg s: String) = JsonArray(s.map { JsonPrimitive(it) })
        val relays = signer.signEvent(UnsignedEvent(PUB_A, 1, 10002, listOf(
            tag("r", "wss://Read.example/", "READ"), tag("r", "wss://write.example", "write"), tag("r", "wss://both.example"),
            tag("r", "https://web.example"), tag("r", "wss://read.example"), tag("p", PUB_B),
        ), "")).getOrThrow()
        // Read.example with a trailing slash and read.example collapse to one entry kept in
        // first-seen order; the https relay and the p tag are dropped.
        assertEquals(listOf("wss://read.example", "wss://write.example", "wss://both.example"), PublishedRelayLists.allRelays(relays))
        // The write-only relay is left out.
        assertEquals(listOf("wss://both.example", "wss://read.example"), PublishedRelayLists.preferredRelays(relays))
        // The upper-case READ marker comes back lowercased, and an unmarked tag gives null.
        assertEquals(listOf("read", "write", null), PublishedRelayLists.allRelaysWithMarkers(relays).map { it.marker })
        assertEquals(emptyList(), PublishedRelayLists.blossomServers(relays))
        val servers = signer.signEvent(UnsignedEvent(PUB_A, 1, 10063, listOf(
            tag("server", "https://Cdn.example/"), tag("server", "ftp://no.example"), tag("server"), tag("server", "https://cdn.example"),
        ), "")).getOrThrow()
        // Worked example: the mixed-case URL with a slash becomes the lowercase host, the ftp URL
        // and the tag with no value are dropped, and the later duplicate is removed.
        assertEquals(listOf("https://cdn.example"), PublishedRelayLists.blossomServers(servers))
    }

    @Test
    fun `geohash decodes and picks the nearest relays`() {
        val point = Geohash.decode("u4pruydqqvj")!!
        assertEquals(57.64911, point.latitude, 1e-4)
        assertEquals(10.40744, point.longitude, 1e-4)
        // The letter a is not in the geohash alphabet, so decoding fails with null.
        assertNull(Geohash.decode("u4a"))
        // The second argument caps the result at three relays, nearest first.
        val toronto = GeohashRelays.closestRelays("dpz83", 3)
        assertEquals(3, toronto.size)
        assertTrue(toronto.first() == "wss://cache.trustr.ing")
        assertEquals(emptyList(), GeohashRelays.closestRelays("not!"))
        // Input is lowercased and the list runs from the full hash down to its four-character
        // prefix.
        assertEquals(listOf("u33dc0", "u33dc", "u33d"), GeohashRelays.watchGeohashes("U33DC0"))
        // A post yields its full hash and its five-character prefix.
        assertEquals(listOf("u33dc0q", "u33dc"), GeohashRelays.postGeohashes("u33dc0q"))
    }
}
