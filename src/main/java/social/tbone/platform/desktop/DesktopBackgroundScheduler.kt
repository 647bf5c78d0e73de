/*
 * Runs named one-shot and periodic suspend jobs: a scheduled thread pool handles timing, and each
 * firing only launches the action as a coroutine on the IO dispatcher. Futures are kept by job id,
 * so scheduling an id again replaces the earlier job. After shutdown the pool rejects new
 * schedules.
 */
package social.tbone.platform.desktop

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import social.tbone.logging.TLog
import social.tbone.platform.PlatformScheduler

/**
 * Desktop scheduler backed by a [ScheduledExecutorService] for ms-accurate
 * delays, and a [CoroutineScope] for launching the suspend actions so they can
 * freely call suspend APIs.
 *
 * The pool lives until [shutdown] is called.
 */
class DesktopBackgroundScheduler(
    poolSize: Int = 2,
) : PlatformScheduler {

    private val executor: ScheduledExecutorService = Executors.newScheduledThreadPool(poolSize) { r ->
        // Daemon threads so the JVM can shut down even if shutdown() is missed.
        Thread(r, "tpost-scheduler").apply { isDaemon = true }
    }
    /**
     * SupervisorJob keeps one failed action from cancelling other jobs; shutdown cancels this
     * scope to stop running actions.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val futures = ConcurrentHashMap<String, ScheduledFuture<*>>()

    override fun scheduleOneShot(jobId: String, delayMs: Long, action: suspend () -> Unit) {
        cancel(jobId)
        // A delay of -50 becomes 0, so the job fires as soon as a pool thread is free.
        val safeDelay = delayMs.coerceAtLeast(0L)
        // The lock keeps a job that fires at once from being dropped before it is recorded.
        synchronized(futures) {
            val future = executor.schedule(
                Runnable {
                    // Dropped on firing, so activeJobIds lists a one-shot only while it waits.
                    synchronized(futures) { futures.remove(jobId) }
                    scope.launch {
                        try {
                            action()
                        } catch (t: Throwable) {
                            TLog.w(t, "scheduler: one-shot job %s failed", jobId)
                        }
                    }
                },
                safeDelay,
                TimeUnit.MILLISECONDS,
            )
            futures[jobId] = future
        }
    }

    override fun schedulePeriodic(
        jobId: String,
        initialDelayMs: Long,
        intervalMs: Long,
        action: suspend () -> Unit,
    ) {
        require(intervalMs > 0) { "intervalMs must be > 0" }
        cancel(jobId)
        val safeInitial = initialDelayMs.coerceAtLeast(0L)
        val future = executor.scheduleAtFixedRate(
            Runnable {
                // Each tick launches and returns at once, so a slow action never delays later
                // ticks and runs can overlap.
                scope.launch {
                    try {
                        action()
                    } catch (t: Throwable) {
                        TLog.w(t, "scheduler: periodic job %s failed", jobId)
                    }
                }
            },
            safeInitial,
            intervalMs,
            TimeUnit.MILLISECONDS,
        )
        futures[jobId] = future
    }

    override fun cancel(jobId: String) {
        // cancel(false) stops later firings but leaves coroutines already launched running.
        futures.remove(jobId)?.cancel(false)
    }

    /**
     * A copy, so later scheduling does not alter the returned set.
     */
    override fun activeJobIds(): Set<String> = futures.keys.toSet()

    override fun shutdown() {
        futures.values.forEach { it.cancel(false) }
        futures.clear()
        executor.shutdownNow()
        scope.cancel()
    }
}
