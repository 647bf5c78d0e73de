/*
 * Downloads or inspects media behind a pasted link, preferring the yt-dlp command-line tool and
 * falling back to a plain HTTP fetch when yt-dlp is absent and the URL path ends in a known media
 * extension. Each probe or download first calls detectTools to locate yt-dlp and ffmpeg, and only
 * then decides between running yt-dlp as a child process and using OkHttp. Downloads write into a
 * fresh random subfolder of cacheRootDir, which is deleted on the reported failure paths and
 * otherwise returned with the result. Progress reaches the caller through the onStage callback as
 * Downloading stages.
 */
package social.tbone.platform.desktop

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.URI
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import social.tbone.media.LinkedMediaCommandBuilder
import social.tbone.media.LinkedMediaDownloadRequest
import social.tbone.media.LinkedMediaDownloadStage
import social.tbone.media.LinkedMediaInfo

/**
 * Desktop linked media downloads via **yt-dlp** (CLI).
 * Binaries are taken from env overrides, `PATH` or common install directories.
 */
class DesktopMediaDownloader(private val cacheRootDir: File) {

    /**
     * Looks up both tools again on every call, so changes to the environment take effect without
     * restarting.
     */
    fun detectTools(): DesktopDownloaderAvailability {
        val ytDlp = findExecutable(System.getenv("TPOST_YTDLP_BIN"), "yt-dlp", "yt-dlp_linux")
        val ffmpeg = findExecutable(System.getenv("TPOST_FFMPEG_BIN"), "ffmpeg")
        val version = if (ytDlp != null) {
            runCatching {
                val p = ProcessBuilder(ytDlp, "--version").redirectErrorStream(true).start()
                // The output is read to the end before waitFor, so a full pipe cannot stall the
                // process; only the first line is kept as the version.
                val line = p.inputStream.bufferedReader().readText().trim().lineSequence().firstOrNull()
                // A timeout or a non-zero exit gives a null version even when the binary was
                // found.
                if (p.waitFor(5, TimeUnit.SECONDS) && p.exitValue() == 0) line else null
            }.getOrNull()
        } else {
            null
        }
        return DesktopDownloaderAvailability(
            ytDlpPath = ytDlp,
            ffmpegPath = ffmpeg,
            ytDlpVersion = version,
        )
    }

    suspend fun probe(rawUrl: String, proxyUrl: String? = null): LinkedMediaInfo =
        withContext(Dispatchers.IO) {
            // Pulls the first http(s) URL out of free text, so a pasted sentence with a link still
            // works.
            val url = LinkedMediaCommandBuilder.extractFirstUrl(rawUrl)
                ?: throw IllegalArgumentException("Enter a valid http(s) media URL")
            val tools = detectTools()
            if (!tools.hasYtDlp) {
                // Without yt-dlp, only links whose path ends in a known extension get info, built
                // from the file name alone: for /a/clip.MP4 the title is "clip".
                if (isDirectMediaUrl(url)) {
                    val tail = URI(url).path.substringAfterLast('/').ifBlank { "media" }
                    val stem = tail.substringBeforeLast('.').ifBlank { tail }
                    return@withContext LinkedMediaInfo(
                        url = url,
                        title = stem,
                        providerName = LinkedMediaCommandBuilder.friendlyProviderName(null, url),
                        webpageUrl = url,
                    )
                }
                error("yt-dlp not found on PATH. ${tools.installHint}")
            }
            val cmd = mutableListOf(
                tools.ytDlpPath!!,
                "--dump-single-json",
                "--no-playlist",
                "--no-warnings",
                "--skip-download",
            )
            if (!proxyUrl.isNullOrBlank()) {
                cmd.addAll(listOf("--proxy", proxyUrl))
            }
            cmd.add(url)
            val proc = ProcessBuilder(cmd).start()
            val stdout = StringBuilder()
            val stderr = StringBuilder()
            // stderr is drained on its own daemon thread while stdout is read here, so neither
            // pipe can fill up and block yt-dlp.
            val errThread = Thread {
                proc.errorStream.bufferedReader().useLines { lines ->
                    lines.forEach { stderr.appendLine(it) }
                }
            }.apply { isDaemon = true }
            errThread.start()
            proc.inputStream.bufferedReader().useLines { lines ->
                lines.forEach { stdout.appendLine(it) }
            }
            // The 90-second wait only starts once stdout has closed, so it bounds the exit after
            // output rather than the whole run.
            val finished = proc.waitFor(90, TimeUnit.SECONDS)
            errThread.join(2000)
            if (!finished) {
                proc.destroyForcibly()
                error("Timed out while fetching media info")
            }
            if (proc.exitValue() != 0 || stdout.isBlank()) {
                // The last non-blank stderr line usually holds yt-dlp's error text and is shown as
                // the message.
                val err = stderr.toString().trim().lines().lastOrNull { it.isNotBlank() }
                    ?: "yt-dlp failed"
                error(err)
            }
            LinkedMediaCommandBuilder.parseYtDlpDumpJson(stdout.toString(), url)
        }

    suspend fun download(
        request: LinkedMediaDownloadRequest,
        httpClient: OkHttpClient,
        proxyUrl: String? = null,
        onStage: (LinkedMediaDownloadStage) -> Unit = {},
    ): DesktopDownloadedFile = withContext(Dispatchers.IO) {
        val cleanUrl = LinkedMediaCommandBuilder.extractFirstUrl(request.url)
            ?: throw IllegalArgumentException("Enter a valid http(s) media URL")
        val normalizedReq = request.copy(url = cleanUrl)
        // A random UUID folder per call keeps concurrent downloads from overwriting each other's
        // files.
        val workDir = File(File(cacheRootDir, "linked-downloads"), java.util.UUID.randomUUID().toString())
        workDir.mkdirs()
        val tools = detectTools()
        if (!tools.hasYtDlp) {
            if (isDirectMediaUrl(cleanUrl)) {
                return@withContext runCatching { downloadDirectHttp(cleanUrl, normalizedReq, workDir, httpClient, onStage) }
                    .onFailure { workDir.deleteRecursively() }.getOrThrow()
            }
            // Nothing was written yet, but the empty folder made above is removed before failing.
            workDir.deleteRecursively()
            error("yt-dlp not found on PATH. ${tools.installHint}")
        }
        // In yt-dlp's output template, .100B cuts the title to 100 bytes, and ext is filled in by
        // yt-dlp.
        val template = File(workDir, "%(title).100B.%(ext)s").absolutePath
        val args = LinkedMediaCommandBuilder.buildCliArgs(
            request = normalizedReq,
            outputTemplate = template,
            proxyUrl = proxyUrl,
            ffmpegLocation = tools.ffmpegPath,
        )
        val cmd = listOf(tools.ytDlpPath!!) + args
        // An initial stage with -1 for the ETA is sent before any output arrives.
        onStage(LinkedMediaDownloadStage.Downloading(0f, -1, "Starting yt-dlp…"))
        // stderr is merged into stdout, so error messages also pass through the loop and can
        // become lastLine.
        val proc = ProcessBuilder(cmd).redirectErrorStream(true).start()
        var lastLine = ""
        BufferedReader(InputStreamReader(proc.inputStream)).useLines { lines ->
            lines.forEach { line ->
                if (line.isNotBlank()) lastLine = line.trim()
                val m = progressRegex.find(line)
                if (m != null) {
                    val pct = m.groupValues[1].toFloatOrNull() ?: -1f
                    val etaSec = parseEtaSeconds(m.groupValues.getOrNull(2))
                    onStage(LinkedMediaDownloadStage.Downloading(pct, etaSec, line.trim()))
                } else if (line.contains("[ExtractAudio]") || line.contains("[Merger]") || line.contains("[VideoRemuxer]")) {
                    onStage(LinkedMediaDownloadStage.Downloading(99f, 0, "Converting / merging with FFmpeg…"))
                }
            }
        }
        // Like in probe, this wait begins only after the output stream ends.
        val finished = proc.waitFor(20, TimeUnit.MINUTES)
        if (!finished) {
            proc.destroyForcibly()
            workDir.deleteRecursively()
            error("Download timed out")
        }
        if (proc.exitValue() != 0) {
            workDir.deleteRecursively()
            error(lastLine.ifBlank { "yt-dlp exited with status ${proc.exitValue()}" })
        }
        // Skip yt-dlp's partial/temporary files and take the largest remaining one.
        val outputFile = workDir.listFiles()?.filter {
            // The filter and the largest-size pick skip leftovers such as a thumbnail or an
            // unmerged stream.
            it.isFile && !it.name.endsWith(".part") && !it.name.endsWith(".ytdl") && !it.name.endsWith(".temp")
        }
            ?.maxByOrNull { it.length() }
            ?: run {
                workDir.deleteRecursively()
                error("yt-dlp finished but produced no output file")
            }
        val ext = outputFile.extension.lowercase()
        val mime = LinkedMediaCommandBuilder.mimeForDownloadedFile(outputFile.name, normalizedReq)
        // workDir is handed back with the file instead of being deleted here.
        DesktopDownloadedFile(
            file = outputFile,
            displayName = outputFile.name,
            mime = mime,
            extension = ext,
            workDir = workDir,
        )
    }

    /**
     * Streams a single GET response into workDir, reporting progress only when the server sends a
     * Content-Length.
     */
    private fun downloadDirectHttp(
        url: String,
        request: LinkedMediaDownloadRequest,
        workDir: File,
        httpClient: OkHttpClient,
        onStage: (LinkedMediaDownloadStage) -> Unit,
    ): DesktopDownloadedFile {
        onStage(LinkedMediaDownloadStage.Downloading(0f, -1, "Downloading direct media…"))
        // The last path segment supplies both the file name and the extension, which are then
        // passed to sanitizeDisplayFilename.
        val tail = URI(url).path.substringAfterLast('/').ifBlank { "media.bin" }
        val ext = tail.substringAfterLast('.', "").lowercase()
        val name = LinkedMediaCommandBuilder.sanitizeDisplayFilename(
            tail.substringBeforeLast('.'),
            ext,
        )
        val out = File(workDir, name)
        val req = Request.Builder().url(url).get().build()
        httpClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                error("Direct download failed: HTTP ${resp.code}")
            }
            val body = resp.body ?: error("Empty response body")
            // contentLength is -1 when unknown, and then no percentage stages are sent.
            val length = body.contentLength()
            var read = 0L
            body.byteStream().use { input ->
                out.outputStream().use { output ->
                    val buf = ByteArray(32 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        // read returns -1 at end of stream, which ends the loop.
                        if (n <= 0) break
                        output.write(buf, 0, n)
                        read += n
                        if (length > 0) {
                            // With 16384 of 65536 bytes read, pct is 25.0; coerceIn keeps it
                            // within 0 to 100.
                            val pct = (read * 100.0 / length).toFloat().coerceIn(0f, 100f)
                            onStage(
                                LinkedMediaDownloadStage.Downloading(
                                    progressPercent = pct,
                                    etaSeconds = -1,
                                    detail = "Downloading ${pct.toInt()}%…",
                                ),
                            )
                        }
                    }
                }
            }
            // A header like "video/mp4; codecs=avc1" yields "video/mp4"; a blank or generic
            // octet-stream type falls back to the name-based guess.
            val mime = resp.header("Content-Type")?.substringBefore(';')?.trim()
                ?.takeIf { it.isNotBlank() && it != "application/octet-stream" }
                ?: LinkedMediaCommandBuilder.mimeForDownloadedFile(out.name, request)
            return DesktopDownloadedFile(
                file = out,
                displayName = out.name,
                mime = mime,
                extension = ext,
                workDir = workDir,
            )
        }
    }

    /**
     * Query strings and fragments are ignored because only the URI path is checked; a URL that
     * fails to parse counts as not direct.
     */
    private fun isDirectMediaUrl(url: String): Boolean {
        val ext = runCatching {
            URI(url).path.substringAfterLast('.', "").lowercase()
        }.getOrDefault("")
        return ext in directMediaExts
    }

    private val directMediaExts = setOf(
        "mp4", "webm", "mkv", "mov", "m4v", "mp3", "m4a", "opus", "ogg", "wav", "flac", "aac",
        "jpg", "jpeg", "png", "gif", "webp", "avif",
    )

    /**
     * A usable override path wins. Otherwise names are tried in order, and each name is checked in
     * every PATH entry and then in the fixed fallback folders.
     */
    private fun findExecutable(overridePath: String?, vararg names: String): String? {
        if (!overridePath.isNullOrBlank()) {
            val f = File(overridePath)
            if (f.isFile && f.canExecute()) return f.absolutePath
        }
        // A missing PATH yields only the fallback folders.
        val pathDirs = (System.getenv("PATH") ?: "").split(File.pathSeparator).filter { it.isNotBlank() } +
            listOf("/usr/local/bin", "/usr/bin", "/bin", System.getProperty("user.home") + "/.local/bin")
        for (name in names) {
            for (dir in pathDirs) {
                val f = File(dir, name)
                if (f.isFile && f.canExecute()) return f.absolutePath
            }
        }
        return null
    }

    /**
     * Converts yt-dlp's ETA text into seconds and returns -1 when it is missing or not in a known
     * form.
     */
    private fun parseEtaSeconds(eta: String?): Long {
        if (eta.isNullOrBlank()) return -1
        val parts = eta.split(":").mapNotNull { it.toLongOrNull() }
        return when (parts.size) {
            // "2:05" gives 125 seconds.
            2 -> parts[0] * 60 + parts[1]
            // "01:02:03" gives 3723 seconds.
            3 -> parts[0] * 3600 + parts[1] * 60 + parts[2]
            else -> -1
        }
    }

    /**
     * Group 1 is the percentage on "[download]" progress lines, and group 2 is the optional ETA
     * text.
     */
    private val progressRegex = Regex(
        """\[download\]\s+(\d+(?:\.\d+)?)%(?:.*?ETA\s+([0-9:]+))?""",
    )
}
