/*
 * Holds one shared image-fetch client for the process, built at first use by
 * RelayConnection.buildClient(false) and replaced as a whole through update.
 */
package social.tbone.di

import okhttp3.OkHttpClient
import social.tbone.nostr.relay.RelayConnection

/**
 * App-lifetime owner of the shared [OkHttpClient] used for image fetches.
 *
 * Initialised with a relay client built from default settings; replaced through [update].
 */
object ImageClientProvider {
    /**
     * Volatile makes a client replaced by update visible to reads on other threads without
     * locking.
     */
    @Volatile
    var client: OkHttpClient = RelayConnection.buildClient(false)
        private set

    fun update(newClient: OkHttpClient) {
        client = newClient
    }
}
