package social.tbone.platform

/**
 * Cross-platform storage of private keys, indexed by public key.
 */
interface PlatformKeyVault {

    /**
     * Store a private key (hex) against [pubkeyHex].
     */
    fun putPrivateKey(pubkeyHex: String, privkeyHex: String)

    /** @return private key hex, or null if unknown pubkey. */
    fun getPrivateKey(pubkeyHex: String): String?

    /** Remove a stored key entirely. */
    fun removePrivateKey(pubkeyHex: String)

    /** All pubkeys that currently have stored keys. */
    fun listPubkeys(): Set<String>

    /** Erase everything. */
    fun wipeAll()
}
