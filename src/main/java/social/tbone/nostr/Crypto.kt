/*
 * NIP-01 event ids and BIP-340 Schnorr signatures over secp256k1, on Bouncy Castle's curve math.
 */
package social.tbone.nostr

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.math.ec.ECPoint

object Crypto {
    /**
     * Shared with Nip44, which uses the curve order and point math from here.
     */
    internal val curve = CustomNamedCurves.getByName("secp256k1")
    private val n: BigInteger = curve.n
    private val random = SecureRandom()

    /** Computes the NIP-01 id and signs it with [privBytes]; the event carries the key's x-only pubkey. */
    fun signEvent(unsigned: UnsignedEvent, privBytes: ByteArray): Event {
        // The pubkey is derived from the key rather than taken from the unsigned event, so the
        // pubkey field there is not used.
        val pubkey = xOnlyPubkey(privBytes).toHex()
        val id = eventId(pubkey, unsigned.createdAt, unsigned.kind, unsigned.tags, unsigned.content)
        // Fresh 32 random bytes per signature, so signing the same event twice gives different
        // signatures.
        val aux = ByteArray(32).also(random::nextBytes)
        val sig = schnorrSign(id, privBytes, aux)
        return Event(id.toHex(), pubkey, unsigned.createdAt, unsigned.kind, unsigned.tags, unsigned.content, sig.toHex())
    }

    /** sha256 of the canonical [0, pubkey, created_at, kind, tags, content] array. */
    internal fun eventId(pubkey: String, createdAt: Long, kind: Int, tags: List<JsonArray>, content: String): ByteArray {
        // The id hashes the compact JSON text of this six-item array, built in this exact order.
        val canonical = buildJsonArray {
            add(JsonPrimitive(0))
            add(JsonPrimitive(pubkey))
            add(JsonPrimitive(createdAt))
            add(JsonPrimitive(kind))
            add(JsonArray(tags))
            add(JsonPrimitive(content))
        }.toString()
        return sha256(canonical.toByteArray(Charsets.UTF_8))
    }

    /**
     * The x coordinate of d·G. Normalizing first makes the affine coordinates valid.
     */
    internal fun xOnlyPubkey(privBytes: ByteArray): ByteArray = bytes32(curve.g.multiply(scalar(privBytes)).normalize().affineXCoord.toBigInteger())

    /** BIP-340 signing of a 32-byte message with auxiliary randomness [aux]. */
    internal fun schnorrSign(message: ByteArray, privBytes: ByteArray, aux: ByteArray): ByteArray {
        val d0 = scalar(privBytes)
        val p = curve.g.multiply(d0).normalize()
        // If P has an odd y, the key is negated to n - d, so the signature matches the even-y
        // point that the x-only pubkey stands for.
        val d = if (p.affineYCoord.toBigInteger().testBit(0)) n.subtract(d0) else d0
        val px = bytes32(p.affineXCoord.toBigInteger())
        // t is d XOR the tagged hash of aux, which mixes the random bytes into the nonce.
        val t = bytes32(d).also { dBytes ->
            val h = taggedHash("BIP0340/aux", aux)
            for (i in dBytes.indices) dBytes[i] = (dBytes[i].toInt() xor h[i].toInt()).toByte()
        }
        val k0 = BigInteger(1, taggedHash("BIP0340/nonce", t + px + message)).mod(n)
        check(k0.signum() != 0) { "Schnorr nonce is zero" }
        val r: ECPoint = curve.g.multiply(k0).normalize()
        // R is given an even y the same way: k becomes n - k0 when y is odd.
        val k = if (r.affineYCoord.toBigInteger().testBit(0)) n.subtract(k0) else k0
        val rx = bytes32(r.affineXCoord.toBigInteger())
        val e = BigInteger(1, taggedHash("BIP0340/challenge", rx + px + message)).mod(n)
        // The result is 64 bytes: R's x followed by s = k + e·d mod n.
        return rx + bytes32(k.add(e.multiply(d)).mod(n))
    }

    /** Lifts an x-only public key to the curve point with an even y. */
    internal fun liftX(x: ByteArray): ECPoint {
        require(x.size == 32) { "Public key must be 32 bytes" }
        // Prefix byte 2 is the compressed encoding that picks the even-y point for this x.
        return curve.curve.decodePoint(byteArrayOf(2) + x).normalize()
    }

    private fun scalar(privBytes: ByteArray): BigInteger {
        require(privBytes.size == 32) { "Private key must be 32 bytes" }
        val d = BigInteger(1, privBytes)
        // Only keys in 1..n-1 are accepted.
        require(d.signum() > 0 && d < n) { "Private key out of range" }
        return d
    }

    private fun taggedHash(tag: String, data: ByteArray): ByteArray {
        val tagHash = sha256(tag.toByteArray(Charsets.UTF_8))
        // Tagged hash is sha256(sha256(tag) || sha256(tag) || data), which separates the three
        // BIP-340 uses.
        return sha256(tagHash + tagHash + data)
    }

    private fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    internal fun bytes32(v: BigInteger): ByteArray {
        // BigInteger.toByteArray can add a leading sign byte (33 bytes when the top bit is set) or
        // be shorter for small values. Both cases are cut or zero-padded to exactly 32 bytes.
        val raw = v.toByteArray()
        return when {
            raw.size == 32 -> raw
            raw.size > 32 -> raw.copyOfRange(raw.size - 32, raw.size)
            else -> ByteArray(32 - raw.size) + raw
        }
    }
}
