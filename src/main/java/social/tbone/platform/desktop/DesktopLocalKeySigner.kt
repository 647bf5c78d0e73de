/*
 * Implements NostrSigner for a key held in a PlatformKeyVault, reading the private key hex from
 * the vault again on every signing, encryption or decryption call. Each call decodes the key to
 * bytes, passes them to Crypto or Nip44, and zeroes the byte array in a finally block whether the
 * operation succeeds or throws. Every failure, including a missing key, comes back as a failed
 * Result through runCatching instead of escaping as an exception.
 */
package social.tbone.platform.desktop

import social.tbone.account.signer.NostrSigner
import social.tbone.nostr.Crypto
import social.tbone.nostr.Event
import social.tbone.nostr.Nip44
import social.tbone.nostr.UnsignedEvent
import social.tbone.nostr.hexToBytes
import social.tbone.platform.PlatformKeyVault

class DesktopLocalKeySigner(
    override val pubkey: String,
    private val vault: PlatformKeyVault,
) : NostrSigner {

    override suspend fun signEvent(unsigned: UnsignedEvent): Result<Event> = runCatching {
        val privHex = vault.getPrivateKey(pubkey)
            ?: error("No private key found in vault for pubkey $pubkey")
        val privBytes = privHex.hexToBytes()
        try {
            // Ensure the unsigned event has the correct pubkey set
            val realUnsigned = unsigned.copy(pubkey = pubkey)
            Crypto.signEvent(realUnsigned, privBytes)
        } finally {
            privBytes.fill(0)
        }
    }

    override suspend fun nip44Encrypt(plaintext: String, recipientPubkey: String): Result<String> = runCatching {
        val privHex = vault.getPrivateKey(pubkey)
            ?: error("No private key found in vault for pubkey $pubkey")
        val privBytes = privHex.hexToBytes()
        try {
            // The recipient key is decoded from hex here, so a malformed pubkey throws and becomes
            // a failed Result.
            Nip44.encrypt(plaintext, privBytes, recipientPubkey.hexToBytes())
        } finally {
            privBytes.fill(0)
        }
    }

    override suspend fun nip44Decrypt(ciphertext: String, senderPubkey: String): Result<String> = runCatching {
        val privHex = vault.getPrivateKey(pubkey)
            ?: error("No private key found in vault for pubkey $pubkey")
        val privBytes = privHex.hexToBytes()
        try {
            // Decryption pairs this account's private key with the sender's public key.
            Nip44.decrypt(ciphertext, privBytes, senderPubkey.hexToBytes())
        } finally {
            privBytes.fill(0)
        }
    }
}
