/*
 * Works out the app's data, config and cache directories from the OS name, the environment and the
 * home directory. Each path is computed once, on first access, with appDirName appended.
 * ensureDirectories creates all three.
 */
package social.tbone.platform.desktop

import java.io.File
import social.tbone.platform.PlatformStoragePaths

/**
 * Desktop filesystem paths: `~/Library` folders on macOS, `APPDATA` /
 * `LOCALAPPDATA` on Windows, and the XDG Base Directory layout elsewhere.
 *
 * Respects `XDG_DATA_HOME`, `XDG_CONFIG_HOME`, and `XDG_CACHE_HOME`
 * environment variables, falling back to the spec defaults.
 */
class DesktopStoragePaths(
    private val env: Map<String, String> = System.getenv(),
    private val osName: String = System.getProperty("os.name") ?: "",
    private val userHome: String = System.getProperty("user.home").orEmpty().ifBlank { "." },
    private val appDirName: String = "tpost",
) : PlatformStoragePaths {
    // Lazy, so the environment is read on first access and later changes to it are not picked up.
    override val dataDir: String by lazy {
        resolveDir("XDG_DATA_HOME", ".local/share", "Library/Application Support", "APPDATA")
    }

    override val configDir: String by lazy {
        resolveDir("XDG_CONFIG_HOME", ".config", "Library/Preferences", "APPDATA")
    }

    override val cacheDir: String by lazy {
        resolveDir("XDG_CACHE_HOME", ".cache", "Library/Caches", "LOCALAPPDATA")
    }

    // The result of mkdirs is not checked, so a directory that cannot be created fails silently.
    override fun ensureDirectories() {
        listOf(dataDir, configDir, cacheDir).forEach { path ->
            File(path).mkdirs()
        }
    }

    private fun resolveDir(xdgVar: String, linuxFallback: String, macFallback: String, winVar: String): String {
        val wellKnownBase = when {
            // The "mac" test comes first. For example, on Linux with XDG_DATA_HOME unset and home
            // /home/u, dataDir is /home/u/.local/share/tpost.
            osName.lowercase().contains("mac") -> File(userHome, macFallback).path
            // When the variable is unset or blank, every Windows directory falls back to
            // AppData/Roaming, the cache included.
            osName.lowercase().contains("win") -> env[winVar]?.takeIf { it.isNotBlank() }
                ?: File(userHome, "AppData/Roaming").path
            else -> env[xdgVar]?.takeIf { it.isNotBlank() } ?: File(userHome, linuxFallback).path
        }
        return File(wellKnownBase, appDirName).path
    }
}
