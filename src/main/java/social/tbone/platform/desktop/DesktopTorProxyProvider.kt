/*
 * Finds a local Tor proxy by trying TCP connections to loopback endpoints, then builds OkHttp
 * clients that route through it when Tor is required. Tor clients get longer timeouts than direct
 * ones: 30s connect and 45s read and write, against 15s and 25s.
 */
package social.tbone.platform.desktop

import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import social.tbone.platform.PlatformTorProxy
import social.tbone.platform.TorProxyEndpoint
import social.tbone.platform.TorProxyProtocol

class DesktopTorProxyProvider(
    private val candidates: List<TorProxyEndpoint> = DEFAULT_CANDIDATES,
) : PlatformTorProxy {
    /**
     * Returns the first candidate, in list order, that accepts a connection within timeoutMs, or
     * null if none does.
     */
    override fun detectLocalTor(timeoutMs: Int): TorProxyEndpoint? =
        candidates.firstOrNull { endpoint ->
            isReachable(endpoint.host, endpoint.port, timeoutMs)
        }

    /**
     * The default endpoint is probed only when useTor is true.
     */
    fun buildHttpClient(
        useTor: Boolean,
        endpoint: TorProxyEndpoint? = if (useTor) detectLocalTor() else null,
        killSwitch: Boolean = true,
    ): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(if (useTor) 30L else 15L, TimeUnit.SECONDS)
            .readTimeout(if (useTor) 45L else 25L, TimeUnit.SECONDS)
            .writeTimeout(if (useTor) 45L else 25L, TimeUnit.SECONDS)
        // When useTor is false, no proxy is set and requests go direct. They also go direct, with
        // the Tor timeouts, when no endpoint is found and killSwitch is false.
        if (useTor) {
            // With the kill switch on and no Tor found, route through an unusable local port instead of going direct.
            val activeEndpoint = endpoint ?: if (killSwitch) {
                TorProxyEndpoint("127.0.0.1", 9, TorProxyProtocol.SOCKS5)
            } else {
                null
            }
            if (activeEndpoint != null) {
                val proxyType = when (activeEndpoint.protocol) {
                    TorProxyProtocol.SOCKS5 -> Proxy.Type.SOCKS
                    TorProxyProtocol.HTTP -> Proxy.Type.HTTP
                }
                builder.proxy(Proxy(proxyType, InetSocketAddress(activeEndpoint.host, activeEndpoint.port)))
            }
        }
        return builder.build()
    }

    /**
     * Any exception, such as a refusal, timeout or unresolved host, counts as unreachable, and the
     * socket is closed either way.
     */
    private fun isReachable(host: String, port: Int, timeoutMs: Int): Boolean =
        runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), timeoutMs)
            }
            true
        }.getOrDefault(false)

    companion object {
        // Order sets priority, because detectLocalTor takes the first reachable entry.
        val DEFAULT_CANDIDATES = listOf(
            TorProxyEndpoint("127.0.0.1", 9050, TorProxyProtocol.SOCKS5),
            TorProxyEndpoint("127.0.0.1", 9150, TorProxyProtocol.SOCKS5),
            TorProxyEndpoint("127.0.0.1", 8118, TorProxyProtocol.HTTP),
        )
    }
}
