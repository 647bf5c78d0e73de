/*
 * Forwards every log call unchanged to one replaceable delegate; the built-in delegate prints
 * info, warning and error lines to standard error and drops debug messages.
 */
package social.tbone.logging

/**
 * Shared logging facade. The delegate can be swapped via setDelegate();
 * the default writes to System.err.
 */
object TLog {
    interface Delegate {
        fun d(message: String, vararg args: Any)
        fun i(message: String, vararg args: Any)
        fun w(message: String, vararg args: Any)
        fun w(t: Throwable?, message: String, vararg args: Any)
        fun e(t: Throwable?, message: String, vararg args: Any)
    }

    /**
     * Volatile so a delegate assigned on one thread is seen by logging calls on other threads.
     */
    @Volatile
    var delegate: Delegate = StderrDelegate

    fun d(message: String, vararg args: Any) = delegate.d(message, *args)
    fun i(message: String, vararg args: Any) = delegate.i(message, *args)
    fun w(message: String, vararg args: Any) = delegate.w(message, *args)
    fun w(t: Throwable?, message: String, vararg args: Any) = delegate.w(t, message, *args)
    fun e(t: Throwable?, message: String, vararg args: Any) = delegate.e(t, message, *args)

    /**
     * fmt skips formatting when args is empty, so a literal % prints as is; a mismatch such as %d
     * given a String throws, and runCatching falls back to the raw message.
     */
    private object StderrDelegate : Delegate {
        // Falls back to the raw message if formatting fails.
        private fun fmt(msg: String, args: Array<out Any>) =
            if (args.isEmpty()) msg else runCatching { msg.format(*args) }.getOrDefault(msg)

        override fun d(message: String, vararg args: Any) { /* debug output disabled */ }
        override fun i(message: String, vararg args: Any) = System.err.println("[INFO] " + fmt(message, args))
        override fun w(message: String, vararg args: Any) = System.err.println("[WARN] " + fmt(message, args))
        // Only the throwable's message is appended, not its stack trace; a null throwable adds
        // nothing.
        override fun w(t: Throwable?, message: String, vararg args: Any) =
            System.err.println("[WARN] " + fmt(message, args) + (t?.let { " (${it.message})" } ?: ""))
        override fun e(t: Throwable?, message: String, vararg args: Any) =
            System.err.println("[ERROR] " + fmt(message, args) + (t?.let { " (${it.message})" } ?: ""))
    }
}
