/*
 * Ordered stages of creating a bridge, each carrying the progress message shown for it.
 */
package social.tbone.bridge

enum class BridgeCreationStep(val label: String) {
    FETCHING_PROFILE("Fetching source profile & recent posts…"),
    UPLOADING_AVATAR("Uploading profile picture to Blossom…"),
    CREATING_ACCOUNT("Creating Nostr account & publishing profile…"),
    INITIAL_SYNC("Setting up post sync & alarm schedule…"),
}
