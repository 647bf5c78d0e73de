/*
 * The order in which Blossom servers are tried.
 */
package social.tbone.media.blossom

object BlossomServerPool {
    /** Preferred first, then the fallback, then the rest; normalized, invalid ones dropped, no repeats. */
    fun orderedCandidates(servers: List<String>, preferredServer: String?, fallbackServer: String?): List<String> =
        (listOfNotNull(preferredServer, fallbackServer) + servers)
            .mapNotNull { BlossomServerUrl.normalize(it) }
            .distinct()
}
