/*
 * Checks whether an FFmpeg executable can be started, and builds the argument list for re-encoding
 * a file with it. buildTranscodeCommand only returns the list and starts no process, so the caller
 * must run it.
 */
package social.tbone.platform.desktop

import social.tbone.platform.PlatformMediaTranscoder
import java.io.File

/**
 * JVM Desktop/Server transcoder wrapping the CLI FFmpeg binary via [ProcessBuilder].
 *  Builds commands that re-encode media and strip its metadata.
 */
class DesktopMediaTranscoder(private val ffmpegBinary: String = "ffmpeg") : PlatformMediaTranscoder {
    override fun isFfmpegAvailable(): Boolean {
        return try {
            // The -version run merges stderr into stdout, so a single stream carries all of its
            // output.
            val proc = ProcessBuilder(ffmpegBinary, "-version").redirectErrorStream(true).start()
            // waitFor blocks until the process exits, and only exit code 0 counts as available.
            proc.waitFor() == 0
        } catch (e: Throwable) {
            // Any Throwable, such as the binary not being found, reports false instead of
            // propagating.
            false
        }
    }

    override fun buildTranscodeCommand(input: File, output: File, maxHeight: Int, crf: Int): List<String> {
        // In the scale filter, -2 keeps the aspect ratio with an even width, and the escaped comma
        // stops FFmpeg splitting the filter. For example, with maxHeight 720 a 1080-line input
        // becomes 720, while a 480-line input stays at 480.
        return listOf(
            ffmpegBinary,
            "-y", // Overwrite output
            "-i", input.path, // Input file
            "-vf", "scale=-2:min(ih\\,$maxHeight)", // Max height limit
            "-c:v", "libx264", // H.264 video codec
            "-preset", "medium", // Compression preset
            "-crf", crf.toString(), // CRF Quality
            "-c:a", "aac", // AAC Audio codec
            "-b:a", "128k", // 128k Audio bitrate
            "-movflags", "+faststart", // Move the index to the front for streaming
            "-map_metadata", "-1", // Strip metadata
            output.path
        )
    }
}
