package social.tbone.platform

import java.io.File

/**
 * Media transcoder.
 */
interface PlatformMediaTranscoder {

    /** Is the transcoder available on this target? (e.g. ffmpeg installed) */
    fun isFfmpegAvailable(): Boolean

    /**
     * Build (don't run) the transcode command for [input] to [output]
     * with [maxHeight] and [crf], returned as an argument list.
     */
    fun buildTranscodeCommand(
        input: File,
        output: File,
        maxHeight: Int = 720,
        crf: Int = 24,
    ): List<String>
}
