/*
 * Wraps another signer so each event passes through ClientEventTag.decorate before signing. The
 * pubkey and both NIP-44 calls go straight to the wrapped signer.
 */
package social.tbone.account.signer

import social.tbone.nostr.Event
import social.tbone.nostr.UnsignedEvent

/**
 * Decorator over a [NostrSigner] that stamps the `client` tag onto events
 * passed to [signEvent]. NIP-44 calls are delegated untouched.
 *
 * The [enabled] predicate is read at each sign, so a change takes effect
 * without rebuilding the signer.
 */
class ClientTaggingSigner(
    private val inner: NostrSigner,
    private val enabled: () -> Boolean,
) : NostrSigner {

    override val pubkey: String
        get() = inner.pubkey

    /**
     * Decoration happens before inner signs, so the added tag is covered by the signature, and
     * inner's Result is returned as is.
     */
    override suspend fun signEvent(event: UnsignedEvent): Result<Event> =
        inner.signEvent(ClientEventTag.decorate(event, enabled()))

    override suspend fun nip44Encrypt(plaintext: String, recipientPubkey: String): Result<String> =
        inner.nip44Encrypt(plaintext, recipientPubkey)

    override suspend fun nip44Decrypt(ciphertext: String, senderPubkey: String): Result<String> =
        inner.nip44Decrypt(ciphertext, senderPubkey)
}
