/*
 * Keeps private keys in one file, mapped from their public-key hex, encrypted with AES-GCM under a
 * key derived from a passphrase by PBKDF2. Every public call takes a lock and decrypts the whole
 * file into a map. Calls that change the map re-encrypt all of it with a fresh salt and IV, then
 * swap it into place through a temp file. The passphrase provider is called once per read or
 * write, and the array it returns is zeroed after that use, so putPrivateKey asks for it twice.
 */
package social.tbone.platform.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import social.tbone.platform.PlatformKeyVault

class DesktopKeyVault(
    private val vaultFile: File,
    private val passphraseProvider: () -> CharArray
) : PlatformKeyVault {
    /**
     * Guards each read-modify-write, so two concurrent puts on this instance cannot both read the
     * old map and drop each other's entry.
     */
    private val lock = Any()
    /**
     * encodeDefaults makes version and iterations appear in every written envelope, and
     * ignoreUnknownKeys lets envelopes with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val rng = SecureRandom()

    /**
     * On-disk JSON form. Reads use the stored iterations, while writes always use KDF_ITERATIONS,
     * so a file written with another count stays readable.
     */
    @Serializable
    private data class VaultEnvelope(
        val version: Int = 1,
        val iterations: Int = KDF_ITERATIONS,
        val saltBase64: String,
        val ivBase64: String,
        val ciphertextBase64: String
    )

    @Serializable
    private data class VaultPayload(
        val keys: Map<String, String> = emptyMap()
    )

    /**
     * Both values must pass the 64-hex check. An existing entry for the same public key is
     * overwritten.
     */
    override fun putPrivateKey(pubkeyHex: String, privkeyHex: String) {
        val pub = normalizeHex64(pubkeyHex, "pubkeyHex")
        val priv = normalizeHex64(privkeyHex, "privkeyHex")
        synchronized(lock) {
            val current = readPayloadLocked().keys.toMutableMap()
            current[pub] = priv
            writePayloadLocked(VaultPayload(current))
        }
    }

    /**
     * Only trims and lowercases, with no length check, so malformed input just misses. Returns
     * null when there is no entry or no file.
     */
    override fun getPrivateKey(pubkeyHex: String): String? {
        val pub = pubkeyHex.trim().lowercase()
        synchronized(lock) {
            return readPayloadLocked().keys[pub]
        }
    }

    /**
     * Skips the re-encrypt and write when the key was not present.
     */
    override fun removePrivateKey(pubkeyHex: String) {
        val pub = pubkeyHex.trim().lowercase()
        synchronized(lock) {
            val current = readPayloadLocked().keys.toMutableMap()
            if (current.remove(pub) != null) {
                writePayloadLocked(VaultPayload(current))
            }
        }
    }

    override fun listPubkeys(): Set<String> {
        synchronized(lock) {
            return readPayloadLocked().keys.keys.toSet()
        }
    }

    override fun wipeAll() {
        synchronized(lock) {
            if (vaultFile.exists()) {
                // Best-effort overwrite with random noise (up to 1 MiB) before deleting
                runCatching {
                    // Caps the overwrite at 1 MiB, so a 3 MiB file gets only its first 1 MiB
                    // rewritten. Any failure here is swallowed and the delete still runs.
                    val len = vaultFile.length().coerceIn(0L, 1_048_576L).toInt()
                    if (len > 0) {
                        val bs = ByteArray(len)
                        rng.nextBytes(bs)
                        vaultFile.writeBytes(bs)
                    }
                }
                vaultFile.delete()
            }
        }
    }

    private fun readPayloadLocked(): VaultPayload {
        // A missing or empty file counts as an empty vault, and the passphrase is not requested.
        if (!vaultFile.exists() || vaultFile.length() == 0L) return VaultPayload()

        val envelope = json.decodeFromString(VaultEnvelope.serializer(), vaultFile.readText())
        val salt = Base64.getDecoder().decode(envelope.saltBase64)
        val iv = Base64.getDecoder().decode(envelope.ivBase64)
        val ciphertext = Base64.getDecoder().decode(envelope.ciphertextBase64)

        // The nested finally blocks zero the plaintext, then the key, then the passphrase, even
        // when a step throws. A wrong passphrase or altered ciphertext makes doFinal throw, and
        // that exception reaches the caller.
        val pass = passphraseProvider()
        try {
            val key = deriveKey(pass, salt, envelope.iterations)
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_BITS, iv))
                val plaintext = cipher.doFinal(ciphertext)
                try {
                    return json.decodeFromString(VaultPayload.serializer(), String(plaintext, Charsets.UTF_8))
                } finally {
                    plaintext.fill(0)
                }
            } finally {
                key.fill(0)
            }
        } finally {
            pass.fill('\u0000')
        }
    }

    private fun writePayloadLocked(payload: VaultPayload) {
        val parent = vaultFile.parentFile ?: File(".")
        if (!parent.exists()) parent.mkdirs()

        // A new random salt and IV on every write means one derived key never encrypts twice under
        // the same GCM nonce.
        val salt = ByteArray(SALT_BYTES).also { rng.nextBytes(it) }
        val iv = ByteArray(IV_BYTES).also { rng.nextBytes(it) }
        val pass = passphraseProvider()
        try {
            val key = deriveKey(pass, salt, KDF_ITERATIONS)
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_BITS, iv))
                val plaintext = json.encodeToString(VaultPayload.serializer(), payload).toByteArray(Charsets.UTF_8)
                try {
                    val ciphertext = cipher.doFinal(plaintext)
                    val envelope = VaultEnvelope(
                        saltBase64 = Base64.getEncoder().encodeToString(salt),
                        ivBase64 = Base64.getEncoder().encodeToString(iv),
                        ciphertextBase64 = Base64.getEncoder().encodeToString(ciphertext)
                    )

                    // Write to a temp file first, then atomically replace the vault
                    val tmp = File(parent, "${vaultFile.name}.tmp")
                    // The vault file is never half-written, because the new content goes only to
                    // the temp file.
                    tmp.writeText(json.encodeToString(VaultEnvelope.serializer(), envelope))
                    // Owner-only permissions; ignored where POSIX attributes are unsupported
                    runCatching {
                        Files.setPosixFilePermissions(tmp.toPath(), PosixFilePermissions.fromString("rw-------"))
                    }
                    // With ATOMIC_MOVE, a file system that cannot rename atomically makes this
                    // throw, which leaves the previous vault intact.
                    Files.move(
                        tmp.toPath(),
                        vaultFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                    )
                } finally {
                    plaintext.fill(0)
                }
            } finally {
                key.fill(0)
            }
        } finally {
            pass.fill('\u0000')
        }
    }

    /**
     * KEY_BITS of 256 yields a 32-byte key, so the cipher runs as AES-256.
     */
    private fun deriveKey(pass: CharArray, salt: ByteArray, iterations: Int): ByteArray {
        val spec = PBEKeySpec(pass, salt, iterations, KEY_BITS)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }

    private fun normalizeHex64(input: String, label: String): String {
        val clean = input.trim().lowercase()
        // For example, 64 characters of "AB12…" padded with spaces pass as "ab12…". A 63-character
        // string, or one containing 'g', throws IllegalArgumentException.
        require(clean.length == 64 && clean.all { it in '0'..'9' || it in 'a'..'f' }) {
            "$label must be 64 lowercase hex characters"
        }
        return clean
    }

    companion object {
        /**
         * IV_BYTES of 12 and GCM_TAG_BITS of 128 feed GCMParameterSpec on both the read and write
         * paths.
         */
        private const val KDF_ITERATIONS = 120_000
        private const val SALT_BYTES = 16
        private const val IV_BYTES = 12
        private const val KEY_BITS = 256
        private const val GCM_TAG_BITS = 128
    }
}
