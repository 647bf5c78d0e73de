/*
 * Publishes one event to several relays at once and groups the relays by outcome into a report.
 * Relay URLs are normalized, filtered and deduplicated, one client and one serialized message are
 * shared by every attempt, and results are sorted only after all attempts finish.
 */
package social.tbone.platform.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

import social.tbone.Tunables
import social.tbone.nostr.Event
import social.tbone.nostr.relay.ClientMessage
import social.tbone.nostr.relay.RelayPool
import social.tbone.platform.desktop.DesktopRelayPublisher.SingleResult

/**
 * Broadcast [event] to each URL in [relayUrls], falling back to the first
 * default relays when none of them is valid, and sort the relays by the
 * result each one returned.
 */
internal suspend fun DesktopRelayPublisher.publish(
    relayUrls: List<String>,
    torRequired: Boolean,
    customTorHost: String,
    customTorPort: Int,
    event: Event,
    timeoutMs: Long,
): DesktopPublishReport = withContext(Dispatchers.IO) {
    val normalized = relayUrls.map { RelayPool.normalize(it) }
    // Deduplicating after normalization merges entries that normalize to the same URL.
    val valid = normalized.filter { RelayPool.isValidRelayUrl(it) }.distinct()
    val targets = if (valid.isEmpty()) Tunables.NEW_INSTALL_RELAYS.take(6) else valid
    val client = buildClient(torRequired, customTorHost, customTorPort)
    val payload = ClientMessage.Publish(event).toJson()

    // Each relay is tried in parallel; if any attempt throws, the others are cancelled and the
    // exception propagates.
    val results = coroutineScope {
        targets.map { r ->
            async { r to publishSingle(client, r, event.id, payload, timeoutMs) }
        }.awaitAll()
    }
    val accepted = mutableListOf<String>()
    val rejected = mutableListOf<String>()
    val failed = mutableListOf<String>()
    // awaitAll keeps target order, so relays returning ACCEPTED, FAILED, ACCEPTED end up first and
    // third in accepted and second in failed.
    for ((r, status) in results) {
        when (status) {
            SingleResult.ACCEPTED -> accepted.add(r)
            SingleResult.REJECTED -> rejected.add(r)
            SingleResult.FAILED -> failed.add(r)
        }
    }
    DesktopPublishReport(
        eventId = event.id,
        acceptedRelays = accepted,
        rejectedRelays = rejected,
        failedRelays = failed,
    )
}
