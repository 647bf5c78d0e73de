/*
 * Checks that CrashRecorder writes an uncaught exception's stack trace to a file and then passes
 * the exception on to the next handler. It also checks that TLog forwards each call to whatever
 * delegate is set. Because TLog.delegate is global, the test installs a recording delegate and
 * restores the old one in finally.
 */
package social.tbone

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import social.tbone.logging.CrashRecorder
import social.tbone.logging.TLog

class LoggingTest {
    @Test
    fun `crash recorder writes the stack and hands on, TLog forwards to its delegate`() {
        // The logs subdirectory does not exist yet, so the recorder has to create it before
        // writing.
        val file = File(Files.createTempDirectory("crash").toFile(), "logs/crash.txt")
        var handedOn: Throwable? = null
        val error = IllegalStateException("kaboom")
        // The lambda stands as the next handler and records the throwable it receives.
        CrashRecorder(file) { _, e -> handedOn = e }.uncaughtException(Thread.currentThread(), error)
        assertTrue(file.readText().contains("IllegalStateException: kaboom"))
        assertEquals(error, handedOn)

        val seen = mutableListOf<String>()
        val previous = TLog.delegate
        TLog.delegate = object : TLog.Delegate {
            override fun d(message: String, vararg args: Any) { seen += "d " + message.format(*args) }
            override fun i(message: String, vararg args: Any) { seen += "i " + message.format(*args) }
            override fun w(message: String, vararg args: Any) { seen += "w " + message.format(*args) }
            override fun w(t: Throwable?, message: String, vararg args: Any) { seen += "w! " + message.format(*args) }
            override fun e(t: Throwable?, message: String, vararg args: Any) { seen += "e " + message.format(*args) }
        }
        // The finally restores the delegate even if a call throws, so other tests keep their
        // logging.
        try {
            TLog.i("job %s", "ran")
            TLog.e(error, "failed %d", 3)
        } finally {
            TLog.delegate = previous
        }
        // Only the i and e calls were made, and each message is formatted with its arguments.
        assertEquals(listOf("i job ran", "e failed 3"), seen)
    }
}
