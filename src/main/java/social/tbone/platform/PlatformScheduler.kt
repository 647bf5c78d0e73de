package social.tbone.platform

/**
 * Background job scheduler. Jobs are identified by a string id.
 */
interface PlatformScheduler {

    /** Schedule a one-shot job to run after [delayMs]. */
    fun scheduleOneShot(jobId: String, delayMs: Long, action: suspend () -> Unit)

    /**
     * Schedule a periodic job, first run after [initialDelayMs], then every
     * [intervalMs].
     */
    fun schedulePeriodic(
        jobId: String,
        initialDelayMs: Long,
        intervalMs: Long,
        action: suspend () -> Unit,
    )

    /** Cancel a job by id. */
    fun cancel(jobId: String)

    /** Currently-scheduled job ids. */
    fun activeJobIds(): Set<String>

    /** Stop the scheduler. */
    fun shutdown()
}
