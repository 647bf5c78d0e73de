package social.tbone.platform

/**
 * Detection of a locally running Tor proxy.
 */
interface PlatformTorProxy {
    /**
     * Returns a detected local Tor proxy endpoint, or null if none is found
     * within [timeoutMs].
     */
    fun detectLocalTor(timeoutMs: Int = 250): TorProxyEndpoint?
}
