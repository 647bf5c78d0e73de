package social.tbone.platform

/** Protocol spoken by a [TorProxyEndpoint]. */
enum class TorProxyProtocol { SOCKS5, HTTP }
