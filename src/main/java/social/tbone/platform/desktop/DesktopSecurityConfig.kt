package social.tbone.platform.desktop

import kotlinx.serialization.Serializable

/**
 * Desktop security settings: PIN lock, Tor proxy and decoy notes.
 */
@Serializable
data class DesktopSecurityConfig(
    /** PIN hash; null or blank means PIN unlock is disabled. */
    val pinHash: String? = null,
    /** Whether Tor is required. */
    val torRequired: Boolean = false,
    /** Tor proxy host and port. */
    val customTorHost: String = "127.0.0.1",
    val customTorPort: Int = 9050,
    /** Decoy notes. */
    val decoyNotes: List<DesktopDecoyNote> = listOf(
        DesktopDecoyNote(
            id = "decoy-welcome",
            title = "Shopping list",
            body = "- Coffee beans\n- Oat milk\n- Sourdough loaf",
        ),
    ),
) {
    /**
     * A whitespace-only hash also disables the PIN, so pinHash " " gives false.
     */
    val pinEnabled: Boolean get() = !pinHash.isNullOrBlank()
}
