/*
 * Exercises the desktop media path with a real ffmpeg on PATH: it makes a one-second test clip,
 * serves it slowly from a mock server, and probes and downloads it. The downloaded file is then
 * re-encoded with the transcoder's command. The second test checks that download and probe refuse
 * input with no URL or a page that returns 404. The last test covers the yt-dlp argument builder,
 * format selector, provider names and dump-JSON parsing, plus the MIME tables and video upload
 * limits. The download checks branch on whether yt-dlp is installed.
 */
package social.tbone

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import social.tbone.media.FileKinds
import social.tbone.media.LinkedAudioFormat
import social.tbone.media.LinkedMediaCommandBuilder
import social.tbone.media.LinkedMediaDownloadRequest
import social.tbone.media.LinkedMediaDownloadStage
import social.tbone.media.LinkedMediaType
import social.tbone.media.LinkedVideoQuality
import social.tbone.media.MediaFormat
import social.tbone.media.MimeTypes
import social.tbone.media.VideoUploadPolicy
import social.tbone.platform.desktop.DesktopMediaDownloader
import social.tbone.platform.desktop.DesktopMediaTranscoder

class MediaTest {
    /**
     * One temp directory per test instance holds the clip, downloads and transcoder output.
     */
    private val dir: File = Files.createTempDirectory("media").toFile()

    private fun clip(): File {
        val out = File(dir, "clip.mp4")
        // The lavfi test source makes a one-second 320x240 clip at 10 frames per second, so no
        // input file is needed.
        val p = ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=duration=1:size=320x240:rate=10", "-pix_fmt", "yuv420p", out.path)
            .redirectErrorStream(true).start()
        // Reading all output before waitFor keeps ffmpeg from blocking on a full pipe.
        p.inputStream.readBytes()
        check(p.waitFor() == 0)
        return out
    }

    @Test
    fun `downloader probes and downloads a served clip with progress, and transcoder re-encodes it`() = runBlocking {
        val bytes = clip().readBytes()
        MockWebServer().use { server ->
            server.dispatcher = object : Dispatcher() {
                // Every request gets the whole clip, sent 1024 bytes every 20 ms, so a download
                // takes long enough to report progress.
                override fun dispatch(request: RecordedRequest) =
                    MockResponse().setHeader("Content-Type", "video/mp4").setBody(Buffer().write(bytes))
                        .throttleBody(1024, 20, TimeUnit.MILLISECONDS)
            }
            val url = "http://127.0.0.1:${server.port}/videos/clip.mp4"
            val downloader = DesktopMediaDownloader(dir)
            val tools = downloader.detectTools()
            assertTrue(tools.hasFfmpeg)
            // The URL is embedded in text with a trailing period; probe is expected to pull out
            // the bare URL and take the title from the file name.
            val info = downloader.probe("watch this: $url.")
            assertEquals(url, info.url)
            assertEquals("clip", info.title)
            val stages = mutableListOf<LinkedMediaDownloadStage>()
            // The callback collects every progress stage the download reports.
            val got = downloader.download(LinkedMediaDownloadRequest(url), OkHttpClient()) { stages += it }
            assertTrue(got.file.length() > 0)
            assertEquals("video/mp4", got.mime)
            assertTrue(stages.isNotEmpty() && stages.all { it is LinkedMediaDownloadStage.Downloading })
            if (!tools.hasYtDlp) {
                // Without yt-dlp the file is expected to be the served bytes unchanged.
                assertTrue(got.file.readBytes().contentEquals(bytes))
            } else {
                // The throttled body takes long enough for yt-dlp to know its speed, so its progress
                // lines read "... ETA 00:00" rather than "ETA Unknown".
                assertTrue(stages.any { it is LinkedMediaDownloadStage.Downloading && "ETA 00:00" in it.detail && it.etaSeconds == 0L })
            }
        }

        val transcoder = DesktopMediaTranscoder()
        assertTrue(transcoder.isFfmpegAvailable())
        // A tool name that cannot be run is reported as unavailable rather than throwing.
        assertFalse(DesktopMediaTranscoder("no-such-ffmpeg").isFfmpegAvailable())
        val out = File(dir, "small.mp4")
        // The input is the clip written by clip() above; the command is run as a plain argument
        // list and must exit with 0.
        val cmd = transcoder.buildTranscodeCommand(File(dir, "clip.mp4"), out, maxHeight = 120)
        val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
        p.inputStream.readBytes()
        assertEquals(0, p.waitFor())
        assertTrue(out.length() > 0)
    }

    @Test
    fun `download rejects text without a url and a page yt-dlp cannot read`() = runBlocking {
        val downloader = DesktopMediaDownloader(dir)
        val error = runCatching { downloader.download(LinkedMediaDownloadRequest("no link here"), OkHttpClient()) }.exceptionOrNull()
        assertTrue(error is IllegalArgumentException)
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(404))
            server.enqueue(MockResponse().setResponseCode(404))
            assertTrue(runCatching { downloader.probe("http://127.0.0.1:${server.port}/page") }.isFailure)
        }
    }

    @Test
    fun `command builder, mime tables and upload policy`() {
        val audio = LinkedMediaDownloadRequest("https://x.example/v", mediaType = LinkedMediaType.AUDIO, audioFormat = LinkedAudioFormat.ORIGINAL)
        val args = LinkedMediaCommandBuilder.buildCliArgs(audio, "/t/%(ext)s", ffmpegLocation = "/usr/bin/ffmpeg")
        // ORIGINAL audio leaves out the --audio-format flag.
        assertFalse("--audio-format" in args)
        assertEquals(listOf("--ffmpeg-location", "/usr/bin/ffmpeg"), args.subList(args.indexOf("--ffmpeg-location"), args.indexOf("--ffmpeg-location") + 2))
        // The source URL is expected as the last argument.
        assertEquals("https://x.example/v", args.last())
        assertTrue(LinkedMediaCommandBuilder.buildCliArgs(audio.copy(audioFormat = LinkedAudioFormat.MP3), "o").containsAll(listOf("--audio-format", "mp3", "--audio-quality", "0")))
        // Each fallback in the chain keeps the 720 height cap until the final plain best.
        assertEquals(
            "bestvideo[height<=720][ext=mp4]+bestaudio[ext=m4a]/bestvideo[height<=720]+bestaudio/best[height<=720][ext=mp4]/best[height<=720]/best",
            LinkedMediaCommandBuilder.buildVideoFormatSelector(LinkedVideoQuality.P720, audio.videoFormat),
        )
        // The parentheses and comma around the first URL are stripped, and only that first URL is
        // returned.
        assertEquals("https://a.example/x", LinkedMediaCommandBuilder.extractFirstUrl("see (https://a.example/x), http://localhost"))
        assertEquals("X / Twitter", LinkedMediaCommandBuilder.friendlyProviderName(null, "https://x.com/a"))
        // A generic extractor falls back to the host with www removed.
        assertEquals("box.com", LinkedMediaCommandBuilder.friendlyProviderName("generic", "https://www.box.com/a"))
        val info = LinkedMediaCommandBuilder.parseYtDlpDumpJson(
            """{"title":"T","uploader":"U","duration":3725,"formats":[{"format_id":"a","acodec":"opus","vcodec":"none","abr":160},{"format_id":"v","height":720,"vcodec":"avc1"},{"format_id":"m","ext":"mhtml"}]}""",
            "https://y.example",
        )
        // The mhtml entry is dropped, and the video format is listed before the audio one.
        assertEquals(listOf("v", "a"), info.formats.map { it.formatId })
        // Worked example: 3725 seconds is 1 hour, 2 minutes and 5 seconds, shown as 1:02:05.
        assertEquals("1:02:05", info.formattedDuration)
        assertEquals("U", info.uploader)

        // Spaces, the leading dot and upper case are all tolerated.
        assertEquals("video/mp4", MimeTypes.mimeForExtension(" .MP4"))
        // MIME parameters after the semicolon are ignored.
        assertEquals("ogv", MimeTypes.extensionFor("video/ogg; x=1"))
        assertTrue(MimeTypes.isAudio("audio/x-matroska") && MimeTypes.isVideo("application/x-mpegurl"))
        // The extension comes from the file name, not from the dotted directory name.
        assertEquals("image/jpeg", FileKinds.mimeFor(null, "dir.v2/photo.JPG"))
        assertEquals("text/plain", FileKinds.mimeFor("text/plain", "a.png"))
        // A specific declared type wins over the extension, but application/octet-stream is
        // overridden by it.
        assertEquals("image/png", FileKinds.mimeFor("application/octet-stream", "a.png"))
        assertEquals("application/octet-stream", FileKinds.mimeFor(" ", "README"))
        // 1_500_000 / 1_048_576 ≈ 1.43, so MB here means units of 1024 × 1024 bytes.
        assertEquals("1.43 MB", MediaFormat.bytes(1_500_000))
        // Both 0 and 1920 need transcoding, while 1080 does not.
        assertTrue(VideoUploadPolicy.needsTranscode(0) && VideoUploadPolicy.needsTranscode(1920) && !VideoUploadPolicy.needsTranscode(1080))
        assertFalse(VideoUploadPolicy.preferTranscoded(300, 300))
        // The ceiling is inclusive: MAX_BYTES passes and one byte more does not.
        assertTrue(VideoUploadPolicy.isWithinCeiling(VideoUploadPolicy.MAX_BYTES) && !VideoUploadPolicy.isWithinCeiling(VideoUploadPolicy.MAX_BYTES + 1))
    }
}
