/*
 * These tests cover the desktop key vault, BIP-340 Schnorr signing, client-tagged event signing
 * and NIP-44 encryption, using the fixed key pairs PRIV_A/PUB_A and PRIV_B/PUB_B. Each vault built
 * here wraps the same keys.json in one temp directory. A second vault with a different passphrase
 * therefore reads the same encrypted file. The signers read private keys from that vault, so every
 * signing or encryption test first puts the needed key into it.
 */
package social.tbone

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import social.tbone.account.signer.ClientEventTag
import social.tbone.account.signer.ClientTaggingSigner
import social.tbone.nostr.Crypto
import social.tbone.nostr.Nip44
import social.tbone.nostr.UnsignedEvent
import social.tbone.nostr.hexToBytes
import social.tbone.platform.desktop.DesktopKeyVault
import social.tbone.platform.desktop.DesktopLocalKeySigner

class NostrCoreTest {
    /**
     * Every vault() call points at keys.json in this one directory, so vaults share stored keys
     * and differ only in passphrase.
     */
    private val dir: File = Files.createTempDirectory("vault").toFile()
    /**
     * The passphrase is supplied by a lambda that returns a fresh CharArray, not passed as a
     * stored string.
     */
    private fun vault(pass: String = "correct horse") = DesktopKeyVault(File(dir, "keys.json")) { pass.toCharArray() }

    @Test
    fun `vault stores reads lists deletes and wipes keys, encrypted at rest`() {
        val v = vault()
        // The key is stored under an uppercase pubkey but read back in lowercase on the next
        // lines, so the vault must normalise pubkey case.
        v.putPrivateKey(PUB_A.uppercase(), PRIV_A)
        v.putPrivateKey(PUB_B, PRIV_B)
        // The spaces around the pubkey must be trimmed before lookup for this to find the key.
        assertEquals(PRIV_A, v.getPrivateKey(" $PUB_A "))
        assertEquals(setOf(PUB_A, PUB_B), v.listPubkeys())
        // Checks that the tail of a raw private key never appears in plain text in the stored
        // file.
        assertTrue(!File(dir, "keys.json").readText().contains(PRIV_B.takeLast(20)))
        // A vault with the wrong passphrase over the same file must throw rather than return a key
        // or null.
        assertFailsWith<Exception> { vault("wrong").getPrivateKey(PUB_A) }
        // A pubkey that is not valid hex of the right length is refused on write.
        assertFailsWith<IllegalArgumentException> { v.putPrivateKey("abc", PRIV_A) }
        v.removePrivateKey(PUB_B)
        assertEquals(setOf(PUB_A), v.listPubkeys())
        v.wipeAll()
        // wipeAll deletes the file itself, and later reads return null instead of failing.
        assertTrue(!File(dir, "keys.json").exists())
        assertNull(v.getPrivateKey(PUB_A))
    }

    @Test
    fun `BIP-340 signing matches the published vectors`() {
        val zero = ByteArray(32)
        assertEquals(
            "e907831f80848d1069a5371b402410364bdf1c5f8307b0084c55f1cE2dca821525f66a4a85ea8b71e482a74f382d2ce5ebeee8fdb2172f477df4900d310536c0".lowercase(),
            Crypto.schnorrSign(zero, "0000000000000000000000000000000000000000000000000000000000000003".hexToBytes(), zero).toHexString(),
        )
        assertEquals(
            "6896bd60eeae296db48a229ff71dfe071bde413e6d43f917dc8dcf8c78de33418906d11ac976abccb20b091292bff4ea897efcb639ea871cfa95f6de339e4b0a",
            Crypto.schnorrSign(
                "243f6a8885a308d313198a2e03707344a4093822299f31d0082efa98ec4e6c89".hexToBytes(),
                "b7e151628aed2a6abf7158809cf4f3c762e7160f38b4da56a784d9045190cfef".hexToBytes(),
                "0000000000000000000000000000000000000000000000000000000000000001".hexToBytes(),
            ).toHexString(),
        )
    }

    @Test
    fun `a vault key signs a tagged note whose id covers the client tag`() = runBlocking {
        val v = vault().apply { putPrivateKey(PUB_A, PRIV_A) }
        // The lambda reads this var on each signing, so changing it alters only later signatures.
        var tagging = true
        val signer = ClientTaggingSigner(DesktopLocalKeySigner(PUB_A, v)) { tagging }
        // The pubkey is left empty, and the assertion below shows the signer fills it in. The
        // quote and newline in the content exercise escaping in the serialised form that is hashed
        // for the id.
        val note = UnsignedEvent("", 1_700_000_000, 1, emptyList(), "hello \"nostr\"\n")
        val event = signer.signEvent(note).getOrThrow()
        assertEquals(PUB_A, event.pubkey)
        assertEquals(listOf(ClientEventTag.TAG_NAME, ClientEventTag.CLIENT_NAME), event.parsedTags.single().let { listOf(it.name, it.value()) })
        // The id is recomputed from the signed fields, tags included, so it must cover the added
        // client tag.
        assertEquals(Crypto.eventId(event.pubkey, event.createdAt, event.kind, event.tags, event.content).toHexString(), event.id)
        // 128 hex characters is a 64-byte signature.
        assertEquals(128, event.sig.length)

        tagging = false
        assertTrue(signer.signEvent(note).getOrThrow().tags.isEmpty())
        tagging = true
        val own = JsonArray(listOf(JsonPrimitive("client"), JsonPrimitive("Other")))
        // A client tag the caller already set is kept as is, and no second one is added.
        assertEquals(listOf(own), signer.signEvent(note.copy(tags = listOf(own))).getOrThrow().tags)
        val empty = JsonArray(listOf(JsonPrimitive("client"), JsonPrimitive("")))
        // A client tag with an empty value does not count, so the signer's own tag is appended,
        // giving two tags.
        assertEquals(2, signer.signEvent(note.copy(tags = listOf(empty))).getOrThrow().tags.size)

        // PUB_B has no key in this vault, so signing reports failure in the Result instead of
        // throwing.
        assertTrue(DesktopLocalKeySigner(PUB_B, v).signEvent(note).isFailure)
    }

    @Test
    fun `NIP-44 matches the spec vector and round-trips between two vault signers`() = runBlocking {
        val key = Nip44.conversationKey(PRIV_A.hexToBytes(), PUB_B.hexToBytes())
        assertEquals("c41c775356fd92eadc63ff5a0dc1da211b268cbea22316767095b2871ea1412d", key.toHexString())
        val payload = "AgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABee0G5VSK0/9YypIObAtDKfYEAjD35uVkHyB0F4DwrcNaCXlCWZKaArsGrY6M9wnuTMxWfp1RTN9Xga8no+kF5Vsb"
        // A fixed 32-byte nonce makes encryption deterministic, so the payload can be compared
        // exactly.
        assertEquals(payload, Nip44.encryptWithKey("a", key, "0000000000000000000000000000000000000000000000000000000000000001".hexToBytes()))
        assertEquals("a", Nip44.decryptWithKey(payload, key))

        val v = vault().apply { putPrivateKey(PUB_A, PRIV_A); putPrivateKey(PUB_B, PRIV_B) }
        val alice = DesktopLocalKeySigner(PUB_A, v)
        val bob = DesktopLocalKeySigner(PUB_B, v)
        // Repeating a string with a multi-byte character makes a plaintext spanning several
        // padding steps and non-ASCII UTF-8.
        val secret = "meet at noon ✓ ".repeat(40)
        val sealed = alice.nip44Encrypt(secret, PUB_B).getOrThrow()
        assertEquals(secret, bob.nip44Decrypt(sealed, PUB_A).getOrThrow())

        // Changing the character at index 60 to B if it is A, and to A otherwise, guarantees it
        // differs, so authenticated decryption must fail.
        val tampered = sealed.substring(0, 60) + (if (sealed[60] == 'A') 'B' else 'A') + sealed.substring(61)
        assertTrue(bob.nip44Decrypt(tampered, PUB_A).isFailure)
        assertTrue(alice.nip44Encrypt("", PUB_B).isFailure)
        // Lengths are padded up, for example 33 becomes 64, 257 becomes 320 and 321 becomes 384,
        // while 1 and 32 both stay at 32.
        assertEquals(listOf(32, 32, 64, 320, 384, 65536), listOf(1, 32, 33, 257, 321, 65535).map { Nip44.calcPaddedLen(it) })
    }

    /**
     * Formats each byte as two lowercase hex digits. A negative Byte prints as its unsigned value,
     * so -1 gives ff.
     */
    private fun ByteArray.toHexString() = joinToString("") { "%02x".format(it) }
}
