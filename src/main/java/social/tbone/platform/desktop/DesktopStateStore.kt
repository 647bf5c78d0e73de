/*
 * Keeps one DesktopAppStateData value as a JSON file. read decodes the file, or returns defaults
 * when it is missing, empty or undecodable. update reads, transforms and writes under the same
 * lock, and each write goes through a sibling .tmp file that is moved over the target. wipeAll
 * overwrites the file with random bytes and then deletes it.
 */
package social.tbone.platform.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import kotlinx.serialization.json.Json

/**
 * File-backed store for the desktop app state, persisted as JSON.
 *
 * All access is serialized on a single lock; writes go through a temporary file
 * that is restricted to owner read/write where POSIX permissions are supported.
 */
class DesktopStateStore(
    private val stateFile: File,
) {
    /**
     * JVM monitors are reentrant, so update can call read while it already holds this lock.
     */
    private val lock = Any()
    private val json = Json {
        prettyPrint = true
        // Extra fields in the file are skipped and do not cause a fallback to defaults.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /** Reads the state file, falling back to defaults when it is missing, empty or unreadable. */
    fun read(): DesktopAppStateData = synchronized(lock) {
        if (!stateFile.exists() || stateFile.length() == 0L) return@synchronized DesktopAppStateData()
        // Any read or decode error turns into defaults, so the next update replaces a corrupt
        // file.
        runCatching {
            json.decodeFromString(DesktopAppStateData.serializer(), stateFile.readText(Charsets.UTF_8))
        }.getOrDefault(DesktopAppStateData())
    }

    /** Atomically rewrites the state file via [transform] while holding the store lock. */
    fun update(transform: (DesktopAppStateData) -> DesktopAppStateData): DesktopAppStateData =
        synchronized(lock) {
            val next = transform(read())
            writeLocked(next)
            next
        }

    /** Overwrites the state file with random bytes (up to 2 MiB), then deletes it. */
    fun wipeAll() {
        synchronized(lock) {
            if (stateFile.exists()) {
                runCatching {
                    // The length is capped at 2 MiB, so a 3 MiB file is rewritten as 2 MiB of
                    // random bytes before it is deleted.
                    val length = stateFile.length().coerceIn(0L, 2L * 1024L * 1024L).toInt()
                    if (length > 0) stateFile.writeBytes(ByteArray(length).also { SecureRandom().nextBytes(it) })
                }
                // This runs even when the overwrite failed, because runCatching swallows that
                // error.
                stateFile.delete()
            }
        }
    }

    private fun writeLocked(data: DesktopAppStateData) {
        // A bare file name has no parent, so the temp file goes in the working directory.
        val parent = stateFile.parentFile ?: File(".")
        if (!parent.exists()) parent.mkdirs()
        // Write-then-atomic-rename so a crash mid-write can never leave a torn state file.
        val tmp = File(parent, "${stateFile.name}.tmp")
        tmp.writeText(json.encodeToString(DesktopAppStateData.serializer(), data), Charsets.UTF_8)
        // Errors are ignored, for example on file systems without POSIX permissions, and the file
        // then keeps its default permissions.
        runCatching { Files.setPosixFilePermissions(tmp.toPath(), PosixFilePermissions.fromString("rw-------")) }
        Files.move(
            tmp.toPath(),
            stateFile.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }
}
