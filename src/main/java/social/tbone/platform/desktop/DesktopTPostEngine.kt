/*
 * Uploads a local file to Blossom media servers. It hashes the file and signs one upload
 * authorization that names every candidate server. It then tries the servers in order through an
 * HTTP client built from the stored Tor settings. The first success is saved in the stored media
 * list and returned, and the failures are gathered into one error.
 */
package social.tbone.platform.desktop

import java.io.File
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import social.tbone.media.FileKinds
import social.tbone.media.blossom.BlossomAuth
import social.tbone.media.blossom.BlossomClient
import social.tbone.media.blossom.BlossomServerPool
import social.tbone.media.blossom.BlossomServerUrl
import social.tbone.platform.PlatformKeyVault

class DesktopTPostEngine(
    override val store: DesktopStateStore,
    override val relayPublisher: DesktopRelayPublisher,
    override val vault: PlatformKeyVault,
) : DesktopMediaBackend {
    /**
     * Runs on the IO dispatcher because hashing, file reads and uploads block. It throws
     * IllegalArgumentException when the file is missing or no server is configured, and
     * IllegalStateException when every server fails.
     */
    suspend fun uploadFileToBlossom(file: File, preferredServer: String?): DesktopBlossomBlob = withContext(Dispatchers.IO) {
        require(file.exists() && file.isFile) {
            "File not found: ${file.path}"
        }
        val state = store.read()
        val signer = ensureActiveSigner()
        val sha256 = BlossomClient.sha256Hex(file)
        val mimeType = FileKinds.mimeFor(suppliedType = null, name = file.name)
        val ext = file.extension.lowercase(Locale.ROOT)
        // The preferred and fallback servers are normalized before the pool decides the try order,
        // so the same server written two ways can be matched.
        val servers = BlossomServerPool.orderedCandidates(
            servers = state.blossomServers,
            preferredServer = preferredServer?.let(BlossomServerUrl::normalize),
            fallbackServer = BlossomServerUrl.normalize(state.defaultBlossomServer),
        )
        require(servers.isNotEmpty()) {
            "Configure at least one Blossom server in Settings."
        }
        // One header is built before the loop and reused for every server. It lists all candidates
        // as required servers and carries the hash and size the servers are asked to accept.
        val authHeader = BlossomAuth.header(
            signer = signer,
            verb = "upload",
            content = "Upload ${file.name}",
            sha256 = sha256,
            sizeBytes = file.length(),
            requiredServers = servers,
        )
        val client = BlossomClient(
            relayPublisher.buildClient(
                torRequired = state.security.torRequired,
                customTorHost = state.security.customTorHost,
                customTorPort = state.security.customTorPort,
            )
        )
        val failures = mutableListOf<String>()
        // Try each server in order; the first successful upload is stored and returned.
        servers.forEach { server ->
            try {
                val result = client.upload(
                    file = file,
                    mimeType = mimeType,
                    serverUrl = server,
                    authHeader = authHeader,
                    expectedSha256 = sha256,
                    fileExtension = ext,
                )
                // Server reply fields win only when usable. A null hash or URL, a blank type, or a
                // size of zero or less falls back to the local value, so a reported size of 0
                // yields file.length().
                val blob = DesktopBlossomBlob(
                    sha256 = (result.sha256 ?: sha256).lowercase(Locale.ROOT),
                    url = result.url ?: BlossomServerUrl.blob(server, sha256, ext),
                    server = server,
                    filename = file.name,
                    mime = result.type?.ifBlank { mimeType } ?: mimeType,
                    sizeBytes = result.size?.takeIf { it > 0L } ?: file.length(),
                    source = "UPLOADED",
                )
                // The new blob goes first and any older entry with the same hash is dropped, so
                // uploading the same file again leaves one entry.
                store.update { current ->
                    current.copy(mediaBlobs = listOf(blob) + current.mediaBlobs.filterNot { existing -> existing.sha256 == blob.sha256 })
                }
                return@withContext blob
            } catch (error: Exception) {
                // A failing server does not stop the loop. Its domain and message are kept for the
                // final error.
                failures += "${BlossomServerUrl.domain(server)}: ${error.message ?: error.javaClass.simpleName}"
            }
        }
        // Reached only when every server threw.
        error("Upload failed on all Blossom servers: ${failures.joinToString("; ")}")
    }

}
