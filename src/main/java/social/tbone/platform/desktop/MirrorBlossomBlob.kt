/*
 * Asks a Blossom server to copy a blob from another URL and turns its reply into an upload result.
 * The blocking HTTP call runs on the IO dispatcher; a non-success status throws, while an
 * unreadable reply falls back to defaults.
 */
package social.tbone.platform.desktop

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import social.tbone.media.blossom.BlossomServerUrl
import social.tbone.media.blossom.BlossomUploadResult

/**
 * Asks `targetServer` to fetch the blob at `sourceUrl` through its `/mirror`
 * endpoint, sending `authHeader` as the Authorization header.
 */
internal suspend fun DesktopRelayPublisher.mirrorBlossomBlob(
    targetServer: String,
    sourceUrl: String,
    authHeader: String,
    client: OkHttpClient,
): BlossomUploadResult = withContext(Dispatchers.IO) {
    // When normalization gives null, the raw string minus any trailing slashes is used as the base
    // instead.
    val base = BlossomServerUrl.normalize(targetServer) ?: targetServer.trimEnd('/')
    // Backslashes and double quotes are escaped before quoting so the URL stays one JSON string
    // value.
    val payload = """{"url":${sourceUrl.replace("\\", "\\\\").replace("\"", "\\\"").let { "\"$it\"" }}}"""
    val req = Request.Builder()
        .url("$base/mirror")
        .header("Authorization", authHeader)
        .header("Content-Type", "application/json")
        .put(payload.toRequestBody("application/json".toMediaType()))
        .build()
    client.newCall(req).execute().use { resp ->
        val body = resp.body?.string() ?: ""
        if (!resp.isSuccessful) {
            // Prefers the server's X-Reason header, otherwise up to 200 characters of the body
            // read above.
            val reason = resp.header("X-Reason") ?: body.take(200)
            throw IllegalStateException("Mirror to $base failed (HTTP ${resp.code}): $reason")
        }
        // A body that fails to parse or is not a JSON object gives null, so each field below takes
        // its default.
        val obj = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
        BlossomUploadResult(
            url = obj?.get("url")?.jsonPrimitive?.content ?: sourceUrl,
            sha256 = obj?.get("sha256")?.jsonPrimitive?.content?.lowercase(Locale.ROOT) ?: "",
            size = obj?.get("size")?.jsonPrimitive?.longOrNull ?: 0L,
            type = obj?.get("type")?.jsonPrimitive?.content ?: "application/octet-stream",
        )
    }
}
