/*
 * Publishes Nostr events to relays over WebSockets and lists or mirrors Blossom blobs over HTTP,
 * with the suspend methods running on Dispatchers.IO. buildClient picks the OkHttpClient, either
 * from the caller-supplied factory or from the Tor provider routed through a detected or probed
 * proxy. publish builds that client once and starts one publishSingle per relay, each ending in a
 * CompletableDeferred resolved by WebSocket callbacks or a timeout, then tallies the outcomes. The
 * Blossom methods take their client from the caller and parse responses with the lenient shared
 * Json instance.
 */
package social.tbone.platform.desktop

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import social.tbone.di.ImageClientProvider
import social.tbone.media.blossom.BlossomServerUrl
import social.tbone.media.blossom.BlossomUploadResult
import social.tbone.nostr.Event
import social.tbone.platform.TorProxyEndpoint
import social.tbone.platform.TorProxyProtocol

/**
 * When customClientProvider is non-null, buildClient returns its client and skips all Tor
 * detection.
 */
class DesktopRelayPublisher(
    private val torProvider: DesktopTorProxyProvider = DesktopTorProxyProvider(),
    private val customClientProvider: (() -> OkHttpClient)? = null,
) {
    /**
     * Used only by the Blossom methods, so extra descriptor fields are ignored; publishSingle
     * parses relay messages with the default Json instead.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    fun buildClient(
        torRequired: Boolean,
        customTorHost: String = "127.0.0.1",
        customTorPort: Int = 9050,
    ): OkHttpClient {
        // Returning from inside let also skips the also block below, so the shared image client is
        // not updated for a custom client.
        customClientProvider?.let { return it.invoke() }
        // Auto-detection runs first; the custom endpoint is probed only when it finds nothing.
        // Port 8118 selects HTTP and any other port SOCKS5, and an out-of-range port such as 0 or
        // 70000 becomes 9050 with SOCKS5.
        val detected = if (torRequired) {
            torProvider.detectLocalTor(300)
                ?: run {
                    val probe = TorProxyEndpoint(
                        host = customTorHost.ifBlank { "127.0.0.1" },
                        port = customTorPort.takeIf { it in 1..65535 } ?: 9050,
                        protocol = if (customTorPort == 8118) TorProxyProtocol.HTTP else TorProxyProtocol.SOCKS5,
                    )
                    // Yields null when the probe fails, so buildHttpClient then receives no
                    // detected endpoint.
                    probe.takeIf { probeCustom(it) }
                }
        } else null
        return torProvider
            .buildHttpClient(torRequired, endpoint = detected)
            .also { client ->
                // Keep the shared image client on the same proxy settings.
                ImageClientProvider.update(client)
            }
    }

    /**
     * A single-candidate provider limits detection to this one endpoint, with a 250 timeout
     * argument instead of 300.
     */
    private fun probeCustom(endpoint: TorProxyEndpoint): Boolean {
        // Probes only the user-specified endpoint.
        return DesktopTorProxyProvider(listOf(endpoint)).detectLocalTor(250) != null
    }

    /**
     * Publishes [event] to every relay URL in parallel and reports which relays accepted,
     * rejected or could not be reached; the work is done by the Publish.kt extension.
     */
    suspend fun publish(
        event: Event,
        relayUrls: List<String>,
        torRequired: Boolean = false,
        customTorHost: String = "127.0.0.1",
        customTorPort: Int = 9050,
        timeoutMs: Long = 10_000L,
    ): DesktopPublishReport = publish(relayUrls, torRequired, customTorHost, customTorPort, event, timeoutMs)

    /** Lists blobs on a Blossom server via GET <base>/list/<pubkey>. */
    suspend fun listBlossomBlobs(
        serverBaseUrl: String,
        pubkeyHex: String,
        authHeader: String?,
        client: OkHttpClient,
    ): List<BlossomUploadResult> = withContext(Dispatchers.IO) {
        val base = BlossomServerUrl.normalize(serverBaseUrl) ?: serverBaseUrl.trimEnd('/')
        val url = "$base/list/${pubkeyHex.lowercase()}"
        val req = Request.Builder().url(url).header("Accept", "application/json").apply {
            if (!authHeader.isNullOrBlank()) header("Authorization", authHeader)
        }.build()
        // A non-2xx status throws IllegalStateException through error() rather than returning an
        // empty list.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("Blossom /list failed on $base (HTTP ${resp.code})")
            val body = resp.body?.string().orEmpty()
            // A body that is not a JSON array gives an empty list, not an error.
            val arr = runCatching { json.parseToJsonElement(body).jsonArray }.getOrNull() ?: return@use emptyList()
            // Entries missing url or sha256 are dropped; a missing size becomes 0 and a missing
            // type becomes application/octet-stream.
            arr.mapNotNull { el ->
                val obj = runCatching { el.jsonObject }.getOrNull() ?: return@mapNotNull null
                val urlField = obj["url"]?.jsonPrimitive?.content ?: return@mapNotNull null
                val hash = obj["sha256"]?.jsonPrimitive?.content?.lowercase() ?: return@mapNotNull null
                val size = obj["size"]?.jsonPrimitive?.longOrNull ?: 0L
                val type = obj["type"]?.jsonPrimitive?.content ?: "application/octet-stream"
                BlossomUploadResult(
                    url = urlField,
                    sha256 = hash,
                    size = size,
                    type = type,
                )
            }
        }
    }

    /**
     * Mirrors a Blossom blob to [targetServer] by fetching it from the source URL
     * and uploading the bytes to the target server. Returns the blob descriptor
     * from the target server, or null on failure.
     */
    suspend fun mirrorBlossomBlob(
        sourceUrl: String,
        targetServer: String,
        authHeader: String,
        client: OkHttpClient,
    ): BlossomUploadResult? = withContext(Dispatchers.IO) {
        // The source GET carries no Authorization header; a non-2xx status or a null body returns
        // null.
        val getReq = Request.Builder().url(sourceUrl).build()
        val (bytes, sourceType) = client.newCall(getReq).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext null
            val body = resp.body ?: return@withContext null
            body.bytes() to body.contentType()
        }
        // Upload the bytes directly to the target server.
        val base = BlossomServerUrl.normalize(targetServer) ?: targetServer.trimEnd('/')
        // X-SHA-256 is the hex SHA-256 of the downloaded bytes. The content type is the one the
        // source GET answered with, or application/octet-stream when it gave none.
        val putReq = Request.Builder()
            .url("$base/upload")
            .header("Authorization", authHeader)
            .header("X-SHA-256", org.bouncycastle.util.encoders.Hex.toHexString(java.security.MessageDigest.getInstance("SHA-256").digest(bytes)))
            .put(
                okhttp3.RequestBody.create(
                    sourceType ?: "application/octet-stream".toMediaType(),
                    bytes,
                )
            ).build()
        client.newCall(putReq).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext null
            val body = resp.body?.string().orEmpty()
            // Unlike the list parser, a missing url, sha256 or size makes the whole result null.
            val obj = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return@withContext null
            return@withContext BlossomUploadResult(
                url = obj["url"]?.jsonPrimitive?.content ?: return@withContext null,
                sha256 = obj["sha256"]?.jsonPrimitive?.content?.lowercase() ?: return@withContext null,
                size = obj["size"]?.jsonPrimitive?.longOrNull ?: return@withContext null,
                type = obj["type"]?.jsonPrimitive?.content ?: "application/octet-stream",
            )
        }
    }

    internal enum class SingleResult { ACCEPTED, REJECTED, FAILED }

    internal suspend fun publishSingle(
        client: OkHttpClient,
        relayUrl: String,
        eventId: String,
        payload: String,
        timeoutMs: Long,
    ): SingleResult {
        // The first callback to complete this wins; later complete calls return false and change
        // nothing.
        val deferred = CompletableDeferred<SingleResult>()
        // A URL the builder rejects counts as FAILED without opening a socket.
        val request = runCatching { Request.Builder().url(relayUrl).build() }.getOrNull()
            ?: return SingleResult.FAILED
        val ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // send returning false means the frame could not be queued, which is treated as an
                // immediate failure.
                if (!webSocket.send(payload)) {
                    deferred.complete(SingleResult.FAILED)
                }
            }

            // Messages that are not an OK for this event id, such as NOTICE frames, are skipped
            // and waiting continues.
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Relay acknowledgement: ["OK", <event_id>, <accepted>, <message>]
                val arr = runCatching { Json.parseToJsonElement(text).jsonArray }.getOrNull() ?: return
                if (arr.size < 3) return
                if (arr[0].jsonPrimitive.contentOrNull != "OK") return
                val returnedId = arr.getOrNull(1)?.jsonPrimitive?.contentOrNull ?: return
                if (returnedId != eventId) return
                // Only the exact text "true" counts as accepted; "false" or any other value gives
                // REJECTED.
                val accepted = arr.getOrNull(2)?.jsonPrimitive?.content?.toBooleanStrictOrNull() == true
                deferred.complete(if (accepted) SingleResult.ACCEPTED else SingleResult.REJECTED)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                deferred.complete(SingleResult.FAILED)
            }

            // A close that starts before a matching OK counts as FAILED; after an OK it has no
            // effect.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                deferred.complete(SingleResult.FAILED)
            }
        })
        // With the default 10000 ms, a relay that never answers is reported as FAILED.
        val result = withTimeoutOrNull(timeoutMs) { deferred.await() } ?: SingleResult.FAILED
        // The socket is closed with normal code 1000 whatever the outcome, and any error from
        // close is swallowed.
        runCatching { ws.close(1000, "done") }
        return result
    }
}
