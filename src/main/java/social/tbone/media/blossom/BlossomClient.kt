/*
 * Uploads files to one Blossom server (PUT /upload) and hashes files the way Blossom names them.
 */
package social.tbone.media.blossom

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Each upload is one blocking call on the given OkHttp client.
 */
class BlossomClient(private val client: OkHttpClient) {
    /**
     * The reply is parsed leniently and fields the result class does not declare are ignored.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Throws IOException on a non-2xx answer or when the server reports another hash than
     * [expectedSha256]; a descriptor without a URL gets the conventional blob URL.
     */
    fun upload(
        file: File,
        mimeType: String,
        serverUrl: String,
        authHeader: String,
        expectedSha256: String,
        fileExtension: String,
    ): BlossomUploadResult {
        // An unparseable server URL is used only with its trailing slashes removed.
        val base = BlossomServerUrl.normalize(serverUrl) ?: serverUrl.trimEnd('/')
        val request = Request.Builder()
            .url("$base/upload")
            .header("Authorization", authHeader)
            .header("X-SHA-256", expectedSha256)
            .put(file.asRequestBody(mimeType.toMediaTypeOrNull()))
            .build()
        // The body is read before the status check so that an error message can quote it.
        client.newCall(request).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // The server's X-Reason header is preferred; if it is absent, the first 200
                // characters of the body are used.
                throw IOException("HTTP ${resp.code}: ${resp.header("X-Reason") ?: body.take(200)}")
            }
            val result = runCatching { json.decodeFromString(BlossomUploadResult.serializer(), body) }
                .getOrElse { throw IOException("Unreadable upload reply", it) }
            // The hash is checked only when the server reports one, and the comparison ignores
            // case.
            val hash = result.sha256?.lowercase()
            if (hash != null && hash != expectedSha256.lowercase()) {
                throw IOException("Server stored hash $hash, expected $expectedSha256")
            }
            // If the reply has no URL, one is built as "<base>/<sha256>.<ext>", or without the dot
            // when the extension is blank.
            return result.copy(url = result.url ?: BlossomServerUrl.blob(base, expectedSha256, fileExtension))
        }
    }

    companion object {
        /**
         * Returns 64 lowercase hex characters.
         */
        fun sha256Hex(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                // Reads in 64 KiB chunks so large files are never held in memory; read returns -1
                // at end of stream.
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    digest.update(buf, 0, n)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
