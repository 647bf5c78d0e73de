/*
 * What the media engine runs on: the state store, the relay publisher (for HTTP clients) and the
 * key vault that signs for the active account.
 */
package social.tbone.platform.desktop

import social.tbone.platform.PlatformKeyVault

interface DesktopMediaBackend {
    val store: DesktopStateStore
    val relayPublisher: DesktopRelayPublisher
    val vault: PlatformKeyVault

    /** A signer for the state's active account; fails when there is none or its key is not in the vault. */
    fun ensureActiveSigner(): DesktopLocalKeySigner {
        val pubkey = store.read().activePubkeyHex?.takeIf { it.isNotBlank() }
            ?: error("No active account.")
        check(vault.getPrivateKey(pubkey) != null) { "No private key for the active account." }
        return DesktopLocalKeySigner(pubkey, vault)
    }
}
