/*
 * Builds the HTTP client that relay sockets and the shared image client start from.
 */
package social.tbone.nostr.relay

import okhttp3.OkHttpClient
import social.tbone.platform.desktop.DesktopTorProxyProvider

object RelayConnection {
    /** A direct client, or one through a detected local Tor proxy when [useTor] is true. */
    fun buildClient(useTor: Boolean): OkHttpClient = DesktopTorProxyProvider().buildHttpClient(useTor)
}
