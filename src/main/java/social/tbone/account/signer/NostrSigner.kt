package social.tbone.account.signer

import social.tbone.nostr.Event
import social.tbone.nostr.UnsignedEvent

/**
 * Account-layer abstraction over a Nostr signing key.
 */
interface NostrSigner {

    /**
     * Returns the signer's public key.
     */
    val pubkey: String

    /**
     * Signs [event] and returns the fully-signed [Event].
     *
     * @param event The unsigned Nostr event.
     * @return `Result.success(signed)` on success, `Result.failure(cause)` on error.
     */
    suspend fun signEvent(event: UnsignedEvent): Result<Event>

    /**
     * Encrypts [plaintext] under NIP-44 to the given pubkey.
     *
     * @param plaintext      The cleartext payload.
     * @param recipientPubkey The recipient's pubkey.
     * @return `Result.success(ciphertext)` on success, `Result.failure(cause)` on error.
     */
    suspend fun nip44Encrypt(
        plaintext: String,
        recipientPubkey: String,
    ): Result<String>

    /**
     * Decrypts [ciphertext] under NIP-44 from the given sender pubkey.
     *
     * @param ciphertext   The NIP-44 ciphertext.
     * @param senderPubkey The sender's pubkey.
     * @return `Result.success(plaintext)` on success, `Result.failure(cause)` on error.
     */
    suspend fun nip44Decrypt(
        ciphertext: String,
        senderPubkey: String,
    ): Result<String>
}
