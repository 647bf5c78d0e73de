/*
 * Describes each supported source platform with its identifier, handle prefix and the UI strings
 * shown for it. The companion lookup turns a stored or passed platform id back into an entry and
 * defaults to Facebook when nothing matches.
 */
package social.tbone.bridge

enum class BridgePlatform(
    val id: String,
    val displayName: String,
    val shortTag: String,
    val handlePrefix: String,
    val inputLabel: String,
    val inputPlaceholder: String,
    val pinnedCommentLabel: String,
    val sourceLinkLabel: String,
) {
    /**
     * Each id equals its constant name, and fromId compares input against that id.
     */
    FACEBOOK(
        id = "FACEBOOK",
        displayName = "Facebook",
        shortTag = "FB",
        handlePrefix = "fb/",
        inputLabel = "Facebook profile URL or username",
        inputPlaceholder = "e.g. NASA or facebook.com/NASA",
        pinnedCommentLabel = "Bridge pinned comments by same account (e.g. links)",
        sourceLinkLabel = "Append Facebook link to bridged notes",
    ),
    BLUESKY(
        id = "BLUESKY",
        displayName = "Bluesky",
        shortTag = "BSKY",
        handlePrefix = "bsky/",
        inputLabel = "Bluesky handle or profile URL",
        inputPlaceholder = "e.g. bsky.app or alice.bsky.social",
        pinnedCommentLabel = "Bridge author self-replies (e.g. follow-up links)",
        sourceLinkLabel = "Append Bluesky post link to bridged notes",
    ),
    MASTODON(
        id = "MASTODON",
        displayName = "Mastodon",
        shortTag = "FEDI",
        handlePrefix = "fedi/",
        inputLabel = "Mastodon / Fediverse handle or URL",
        inputPlaceholder = "e.g. @Gargron@mastodon.social",
        pinnedCommentLabel = "Bridge author self-replies (e.g. thread links)",
        sourceLinkLabel = "Append Fediverse post link to bridged notes",
    ),
    TELEGRAM(
        id = "TELEGRAM",
        displayName = "Telegram",
        shortTag = "TG",
        handlePrefix = "tg/",
        inputLabel = "Public Telegram channel username or t.me URL",
        inputPlaceholder = "e.g. durov or t.me/durov",
        pinnedCommentLabel = "Bridge pinned channel follow-ups when available",
        sourceLinkLabel = "Append Telegram post link to bridged notes",
    ),
    ;

    companion object {
        /**
         * Matching trims the input and ignores case, so " bluesky " yields BLUESKY; null, blank or
         * unrecognised values fall back to FACEBOOK instead of failing.
         */
        fun fromId(raw: String?): BridgePlatform {
            val normalized = raw?.trim()
            return entries.firstOrNull { it.id.equals(normalized, ignoreCase = true) } ?: FACEBOOK
        }
    }
}
