/*
 * Writes an uncaught exception's time, thread name and stack trace to a file, then hands the
 * exception to the previous handler, if one was given.
 */
package social.tbone.logging

import java.io.File
import java.time.Instant

/**
 * Uncaught-exception handler that writes every crash (full stack) to a file
 * synchronously, then delegates to the previous handler so normal crash
 * reporting is preserved.
 */
class CrashRecorder(
    private val crashFile: File,
    private val previous: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, error: Throwable) {
        try {
            crashFile.parentFile?.mkdirs()
            // printWriter opens without append, so each crash replaces the file's contents.
            crashFile.printWriter().use { out ->
                out.println("Uncaught exception at ${Instant.now()} on thread ${thread.name}")
                error.printStackTrace(out)
            }
        } catch (ignored: Throwable) {
            // never let crash recording itself crash
        } finally {
            // This runs in finally so the previous handler still sees the crash when writing
            // fails.
            previous?.uncaughtException(thread, error)
        }
    }
}
