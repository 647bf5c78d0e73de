package social.tbone.platform

/**
 * Tor proxy endpoint, as returned by [PlatformTorProxy.detectLocalTor].
 */
data class TorProxyEndpoint(
    val host: String,
    val port: Int,
    val protocol: TorProxyProtocol,
)
