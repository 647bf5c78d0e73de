/*
 * NIP-44 version 2 payload encryption: secp256k1 ECDH, HKDF-SHA256, ChaCha20, HMAC-SHA256 over the
 * nonce and ciphertext, length-hiding padding and base64.
 */
package social.tbone.nostr

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.engines.ChaCha7539Engine
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

object Nip44 {
    private const val VERSION = 2
    private val random = SecureRandom()

    /**
     * A fresh random 32-byte nonce is drawn for every message.
     */
    fun encrypt(plaintext: String, privBytes: ByteArray, pubBytes: ByteArray): String =
        encryptWithKey(plaintext, conversationKey(privBytes, pubBytes), ByteArray(32).also(random::nextBytes))

    fun decrypt(ciphertext: String, privBytes: ByteArray, pubBytes: ByteArray): String =
        decryptWithKey(ciphertext, conversationKey(privBytes, pubBytes))

    /** HKDF-extract with salt "nip44-v2" over the x coordinate of the shared point. */
    internal fun conversationKey(privBytes: ByteArray, pubBytes: ByteArray): ByteArray {
        // The same key range check as Crypto.scalar, repeated here because that method is private.
        val d = java.math.BigInteger(1, privBytes)
        require(privBytes.size == 32 && d.signum() > 0 && d < Crypto.curve.n) { "Invalid private key" }
        val shared = Crypto.liftX(pubBytes).multiply(d).normalize()
        // HKDF-extract is HMAC with the salt as key and the shared x as data. Both sides get the
        // same 32 bytes because ECDH is symmetric.
        return hmac("nip44-v2".toByteArray(Charsets.UTF_8), Crypto.bytes32(shared.affineXCoord.toBigInteger()))
    }

    internal fun encryptWithKey(plaintext: String, conversationKey: ByteArray, nonce: ByteArray): String {
        val (key, chachaNonce, hmacKey) = messageKeys(conversationKey, nonce)
        // Encryption covers the padded plaintext, so ciphertext length reveals only the bucket
        // size.
        val cipher = chacha(key, chachaNonce, pad(plaintext))
        // The MAC covers nonce plus ciphertext, which binds the nonce to the message.
        val mac = hmac(hmacKey, nonce + cipher)
        // The layout is version byte, nonce (32), ciphertext, MAC (32); decryptWithKey slices at
        // these offsets.
        return Base64.getEncoder().encodeToString(byteArrayOf(VERSION.toByte()) + nonce + cipher + mac)
    }

    internal fun decryptWithKey(payload: String, conversationKey: ByteArray): String {
        // A leading "#" is refused as an unknown version.
        require(payload.isNotEmpty() && !payload.startsWith("#")) { "Unknown NIP-44 encryption version" }
        // 132 is the base64 length of the smallest message (99 bytes) and 87472 that of the
        // largest (65603 bytes). The check runs before decoding.
        require(payload.length in 132..87472) { "Invalid NIP-44 payload length" }
        val data = Base64.getDecoder().decode(payload)
        // 99 = 1 + 32 nonce + 34 (2-byte length + 32 pad) + 32 MAC, and 65603 = 1 + 32 + 65538 +
        // 32.
        require(data.size in 99..65603) { "Invalid NIP-44 data length" }
        require(data[0].toInt() == VERSION) { "Unknown NIP-44 encryption version ${data[0]}" }
        val nonce = data.copyOfRange(1, 33)
        val cipher = data.copyOfRange(33, data.size - 32)
        val mac = data.copyOfRange(data.size - 32, data.size)
        val (key, chachaNonce, hmacKey) = messageKeys(conversationKey, nonce)
        // The MAC is checked before decrypting and unpadding, so a tampered payload is refused
        // first.
        require(MessageDigest.isEqual(mac, hmac(hmacKey, nonce + cipher))) { "Invalid NIP-44 MAC" }
        return unpad(chacha(key, chachaNonce, cipher))
    }

    /**
     * Lengths up to 32 round up to 32. Above 256 the buckets get coarser: for len 33, nextPower is
     * 64, chunk 32, result 64; for len 300, nextPower is 512, chunk 64, result 320.
     */
    internal fun calcPaddedLen(len: Int): Int {
        if (len <= 32) return 32
        val nextPower = 1 shl (32 - Integer.numberOfLeadingZeros(len - 1))
        val chunk = if (nextPower <= 256) 32 else nextPower / 8
        return chunk * ((len - 1) / chunk + 1)
    }

    private fun pad(plaintext: String): ByteArray {
        val bytes = plaintext.toByteArray(Charsets.UTF_8)
        require(bytes.size in 1..65535) { "Plaintext must be 1 to 65535 bytes" }
        // A 2-byte big-endian length prefix is followed by the bytes and zeros up to the padded
        // size.
        return byteArrayOf((bytes.size shr 8).toByte(), bytes.size.toByte()) + bytes +
            ByteArray(calcPaddedLen(bytes.size) - bytes.size)
    }

    private fun unpad(padded: ByteArray): String {
        val len = ((padded[0].toInt() and 0xff) shl 8) or (padded[1].toInt() and 0xff)
        // The stated length must be 1..65535 and give exactly the padded size received, so any
        // other padding is refused.
        require(len in 1..65535 && padded.size == 2 + calcPaddedLen(len)) { "Invalid NIP-44 padding" }
        return String(padded, 2, len, Charsets.UTF_8)
    }

    /** HKDF-expand of 76 bytes: ChaCha key, ChaCha nonce and HMAC key. */
    private fun messageKeys(conversationKey: ByteArray, nonce: ByteArray): Triple<ByteArray, ByteArray, ByteArray> {
        require(conversationKey.size == 32 && nonce.size == 32) { "Invalid NIP-44 key or nonce" }
        var block = ByteArray(0)
        var okm = ByteArray(0)
        var counter = 1
        // Each HKDF-expand block is 32 bytes, so three rounds (counter 1 to 3) give 96 bytes. Of
        // these, 32 + 12 + 32 = 76 are used.
        while (okm.size < 76) {
            block = hmac(conversationKey, block + nonce + byteArrayOf(counter++.toByte()))
            okm += block
        }
        return Triple(okm.copyOfRange(0, 32), okm.copyOfRange(32, 44), okm.copyOfRange(44, 76))
    }

    private fun chacha(key: ByteArray, nonce: ByteArray, input: ByteArray): ByteArray {
        val engine = ChaCha7539Engine()
        // ChaCha is a keystream XOR, so initialising for encryption also decrypts. The 12-byte
        // nonce from messageKeys fits this engine.
        engine.init(true, ParametersWithIV(KeyParameter(key), nonce))
        return ByteArray(input.size).also { engine.processBytes(input, 0, input.size, it, 0) }
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)
}
