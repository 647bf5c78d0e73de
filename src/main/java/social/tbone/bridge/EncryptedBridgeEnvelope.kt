/*
 * Serializable envelope for an encrypted backup, carrying PBKDF2-SHA256 key-derivation settings,
 * salt, IV and ciphertext, with companion constants as defaults.
 */
package social.tbone.bridge

import kotlinx.serialization.Serializable

@Serializable
data class EncryptedBridgeEnvelope(
    val magic: String = MAGIC,
    val version: Int = ENVELOPE_VERSION,
    val kdf: String = KDF_ALGORITHM,
    val iterations: Int = DEFAULT_ITERATIONS,
    val salt: String,
    val iv: String,
    val ciphertext: String
) {
    companion object {
        const val MAGIC = "TPOST_FB_BRIDGE_BACKUP"
        const val ENVELOPE_VERSION = 1
        const val KDF_ALGORITHM = "PBKDF2WithHmacSHA256"
        /**
         * Each envelope records its own iteration count, so changing this default leaves existing
         * envelopes' stored counts unchanged.
         */
        const val DEFAULT_ITERATIONS = 310000
    }
}
