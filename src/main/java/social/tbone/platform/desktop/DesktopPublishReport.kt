/*
 * Sorts relays by how they answered one event's publish, and counts success as at least one
 * acceptance.
 */
package social.tbone.platform.desktop

data class DesktopPublishReport(
    val eventId: String,
    val acceptedRelays: List<String>,
    val rejectedRelays: List<String>,
    val failedRelays: List<String>,
) {
    val succeeded: Boolean get() = acceptedRelays.isNotEmpty()
}
