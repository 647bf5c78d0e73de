/*
 * Backfill choices that pair a display label with how many existing posts to mirror, where zero
 * means none.
 */
package social.tbone.bridge

/**
 * How much existing source history to mirror onto Nostr when a bridge is first created.
 */
enum class BridgeInitialBackfill(val label: String, val limit: Int) {
    FUTURE_ONLY("future only", 0),
    LATEST_ONE("latest 1", 1),
    RECENT_ALL("recent (5)", 5),
}
