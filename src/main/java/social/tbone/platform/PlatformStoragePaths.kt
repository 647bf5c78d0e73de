package social.tbone.platform

/**
 * Per-platform absolute paths for filesystem-backed services.
 */
interface PlatformStoragePaths {
    /** Durable data dir. */
    val dataDir: String

    /** Configuration dir. */
    val configDir: String

    /** Cache dir. */
    val cacheDir: String

    /** Make sure the directories exist. */
    fun ensureDirectories()
}
