/*
 * Turns a bridge account backup payload into a passphrase-protected JSON envelope and back again.
 * encrypt serializes the payload, derives an AES-256 key from the passphrase with PBKDF2 over a
 * fresh random salt, seals it with AES-GCM, and stores the salt, IV, iteration count and Base64
 * ciphertext in the envelope. decrypt reverses those steps, checking the envelope fields before
 * any key work and the payload contents after the tag verifies. Key bytes and plaintext buffers
 * are zeroed in finally blocks. Failures surface as IllegalArgumentException with a user-facing
 * message.
 */
package social.tbone.bridge

import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object FacebookBridgeBackupCrypto {

    const val FILE_EXTENSION = "tpost-bridge"
    const val MIN_PASSPHRASE_LENGTH = 8

    /**
     * The magic string and format version go into the envelope and also into the GCM associated
     * data, so editing either one in the file makes the tag check fail.
     */
    private const val MAGIC = "TPOST_FB_BRIDGE_BACKUP"
    private const val FORMAT_VERSION = 1
    private const val KDF_NAME = "PBKDF2WithHmacSHA256"
    private const val SALT_BYTES = 16
    private const val IV_BYTES = 12
    private const val KEY_BITS = 256
    private const val GCM_TAG_BITS = 128
    private const val MIN_ITERATIONS = 100_000
    /**
     * decrypt applies this range to the count read from the file, which caps the key-derivation
     * work a crafted file can demand.
     */
    private const val MAX_ITERATIONS = 2_000_000

    private val json = Json {
        // Unknown keys are ignored, so newer fields in an envelope or payload do not stop parsing.
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = false
    }

    fun encrypt(
        payload: FacebookBridgeBackupPayload,
        passphrase: String,
        iterations: Int = EncryptedBridgeEnvelope.DEFAULT_ITERATIONS
    ): ByteArray {
        require(passphrase.length >= MIN_PASSPHRASE_LENGTH) {
            "Passphrase must be at least $MIN_PASSPHRASE_LENGTH characters."
        }
        // The 310,000 default lies inside the accepted 100,000 to 2,000,000 range.
        require(iterations in MIN_ITERATIONS..MAX_ITERATIONS) {
            "Invalid KDF iteration count."
        }

        val random = SecureRandom()
        // A new salt and IV are drawn on every call, so encrypting the same payload twice gives
        // different output and no key and IV pair is reused.
        val salt = ByteArray(SALT_BYTES).also(random::nextBytes)
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val plaintext = json.encodeToString(payload).toByteArray(Charsets.UTF_8)
        val passphraseChars = passphrase.toCharArray()
        // deriveKey wipes passphraseChars before it returns.
        val key = deriveKey(passphraseChars, salt, iterations)

        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(GCM_TAG_BITS, iv)
            )
            cipher.updateAAD(aadFor(MAGIC, FORMAT_VERSION))
            // With NoPadding, the output is the encrypted bytes followed by the 16-byte tag, which
            // decrypt checks for.
            val ciphertext = cipher.doFinal(plaintext)
            val envelope = EncryptedBridgeEnvelope(
                magic = MAGIC,
                version = FORMAT_VERSION,
                kdf = KDF_NAME,
                iterations = iterations,
                salt = Base64.getEncoder().encodeToString(salt),
                iv = Base64.getEncoder().encodeToString(iv),
                ciphertext = Base64.getEncoder().encodeToString(ciphertext)
            )
            return json.encodeToString(envelope).toByteArray(Charsets.UTF_8)
        } finally {
            plaintext.fill(0)
            key.fill(0)
        }
    }

    fun decrypt(encryptedBytes: ByteArray, passphrase: String): FacebookBridgeBackupPayload {
        // Only emptiness is checked here; the minimum length applies when encrypting.
        require(passphrase.isNotEmpty()) { "Enter the backup passphrase." }
        val envelope = runCatching {
            json.decodeFromString<EncryptedBridgeEnvelope>(String(encryptedBytes, Charsets.UTF_8))
        }.getOrElse {
            throw IllegalArgumentException("This file is not a valid T-Post bridge backup.")
        }

        require(envelope.magic == MAGIC) { "This file is not a valid T-Post bridge backup." }
        require(envelope.version == FORMAT_VERSION) {
            "Unsupported backup version (${envelope.version}). Update T-Post and try again."
        }
        // These checks run before the costly key derivation, so an unsupported file fails fast.
        require(envelope.kdf == KDF_NAME && envelope.iterations in MIN_ITERATIONS..MAX_ITERATIONS) {
            "Backup encryption parameters are invalid or unsupported."
        }

        val decoder = Base64.getDecoder()
        val salt = runCatching { decoder.decode(envelope.salt) }.getOrNull()
            ?: throw IllegalArgumentException("Bridge backup file is corrupted.")
        val iv = runCatching { decoder.decode(envelope.iv) }.getOrNull()
            ?: throw IllegalArgumentException("Bridge backup file is corrupted.")
        val ciphertext = runCatching { decoder.decode(envelope.ciphertext) }.getOrNull()
            ?: throw IllegalArgumentException("Bridge backup file is corrupted.")
        // Base64 alone does not fix the lengths, so the sizes are checked to match what encrypt
        // writes.
        require(salt.size == SALT_BYTES) { "Bridge backup file is corrupted." }
        require(iv.size == IV_BYTES) { "Bridge backup file is corrupted." }
        // The GCM tag plus at least one byte of encrypted data.
        require(ciphertext.size >= GCM_TAG_BITS / 8 + 1) {
            "Bridge backup file is corrupted."
        }

        val passphraseChars = passphrase.toCharArray()
        val key = deriveKey(passphraseChars, salt, envelope.iterations)
        var plaintext: ByteArray? = null
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(GCM_TAG_BITS, iv)
            )
            // Magic and version have already been checked to equal the constants, so this rebuilds
            // the same associated data that encrypt used.
            cipher.updateAAD(aadFor(envelope.magic, envelope.version))
            // A wrong passphrase yields a different key, so doFinal throws AEADBadTagException
            // here rather than returning garbage.
            plaintext = cipher.doFinal(ciphertext)
            val payload = json.decodeFromString<FacebookBridgeBackupPayload>(String(plaintext, Charsets.UTF_8))
            // The IllegalArgumentException from validatePayload is not caught below, so its
            // specific message reaches the caller.
            validatePayload(payload)
            return payload
        } catch (_: AEADBadTagException) {
            throw IllegalArgumentException("Wrong passphrase or corrupted backup file.")
        } catch (_: GeneralSecurityException) {
            // Covers other provider or parameter failures with the same message, so the caller
            // cannot tell a bad tag apart from them.
            throw IllegalArgumentException("Wrong passphrase or corrupted backup file.")
        } finally {
            key.fill(0)
            plaintext?.fill(0)
        }
    }

    fun suggestedFileName(
        name: String,
        platform: BridgePlatform = BridgePlatform.FACEBOOK
    ): String {
        // For example, "Café Page" becomes "café page" and then "caf-page", because each run of
        // characters outside a-z and 0-9 collapses to one hyphen.
        val slug = name
            .lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .take(28)
            .ifBlank { "account" }
        // Facebook names carry no platform tag, e.g. "tpost-bridge-caf-page.tpost-bridge"; other
        // platforms insert their lowercased shortTag before the slug.
        return when (platform) {
            BridgePlatform.FACEBOOK -> "tpost-bridge-$slug.$FILE_EXTENSION"
            else -> "tpost-bridge-${platform.shortTag.lowercase(Locale.ROOT)}-$slug.$FILE_EXTENSION"
        }
    }

    private fun validatePayload(payload: FacebookBridgeBackupPayload) {
        require(payload.formatVersion == 1) {
            "Unsupported bridge payload version (${payload.formatVersion})."
        }
        // Only lowercase hex is accepted for both keys, 64 characters each, which is 32 bytes.
        require(payload.account.pubkey.length == 64 && payload.account.pubkey.all { it in '0'..'9' || it in 'a'..'f' }) {
            "Backup contains an invalid Nostr public key."
        }
        require(payload.account.privkeyHex.length == 64 && payload.account.privkeyHex.all { it in '0'..'9' || it in 'a'..'f' }) {
            "Backup contains an invalid Nostr private key."
        }
        // Case is ignored here, but the account key has already been held to lowercase.
        require(payload.bridge.nostrPubkey.equals(payload.account.pubkey, ignoreCase = true)) {
            "Backup bridge key does not match account key."
        }
        require(payload.bridge.fbUrl.isNotBlank() && payload.bridge.fbName.isNotBlank()) {
            "Backup is missing Facebook profile metadata."
        }
    }

    /**
     * Clears both the key spec's copy and the caller's char array, even when the factory throws.
     */
    private fun deriveKey(
        passphraseChars: CharArray,
        salt: ByteArray,
        iterations: Int
    ): ByteArray {
        val spec = PBEKeySpec(passphraseChars, salt, iterations, KEY_BITS)
        return try {
            // With KEY_BITS at 256, the encoded key is 32 bytes, which selects AES-256.
            SecretKeyFactory.getInstance(KDF_NAME).generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
            passphraseChars.fill('\u0000')
        }
    }

    /**
     * With the current constants, this yields "TPOST_FB_BRIDGE_BACKUP:v1".
     */
    private fun aadFor(magic: String, version: Int): ByteArray =
        "$magic:v$version".toByteArray(Charsets.UTF_8)
}
