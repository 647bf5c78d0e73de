/*
 * Writes relay lists as unsigned kind 10002 JSON events, and reads such events, loose JSON
 * framings or plain text back into normalized, deduplicated relay URLs. Reading always goes
 * through `parse`, which strips, size-checks and sniffs the text. It then hands off to
 * `parsePlainText` or `parseJson`, which walks objects, tag arrays and loose arrays. Every
 * candidate URL ends up in a fresh `Collector`, which calls `normalizeRelayUrl`, drops duplicates
 * and counts rejects. The final checks on empty results and the relay cap turn that `Collector`
 * into a `Parsed`. The exporters share one pretty-printing `Json` instance and keep no other
 * state.
 */
package social.tbone.lists

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import social.tbone.nostr.relay.RelayPool

/**
 * Pure helpers for exporting/importing a portable relay-list FILE.
 *
 * The on-disk format IS just a Nostr event, so the whole thing is
 * self-describing:
 *
 *  - [export] writes an UNSIGNED kind:10002 Relay List Metadata event
 *    (`["r", url]` / `["r", url, "read|write"]` for each entry).
 *
 *  - [parse] accepts:
 *      * an event — a top-level kind:10002 object (or an array of them),
 *      * a loose framing object — `{ "relays": [...] }` / `{ "relay_list": [...] }`
 *        holding bare URL strings or `{ "url": ..., "marker": "read|write" }` rows,
 *        or any object whose candidate array holds tag arrays,
 *      * a plain-text file — one relay URL per line (`#` comments allowed).
 *    Tag arrays are recognised by looking for the `r` tag specifically.
 *
 * Nothing here is network-dependent.
 */
object RelayFileFormat {

    /** Hard cap on imported/parsed relay entries; larger lists are refused. */
    const val MAX_RELAYS = 200

    /**
     * Hard cap on raw input length (chars) accepted by [parse]. Anything this
     * large is refused up-front, before any JSON parsing.
     */
    const val MAX_FILE_CHARS = 8_000_000

    /**
     * NIP-65 Relay List Metadata kind. An unsigned event with this kind and a
     * set of `["r", url]` tags is the exchange format for a user's relays.
     */
    const val RELAY_KIND = 10002

    /**
     * Shared by both exporters; only pretty printing differs from the default `Json`
     * configuration, so output is indented and multi-line.
     */
    private val pretty = Json { prettyPrint = true }

    /** Outcome of [parse]. */
    data class Parsed(
        /** Deduplicated, normalized `wss://` URLs, in file order. Marker info is NOT
         * preserved here (use [relaysWithMarkers] if needed). */
        val relays: List<String> = emptyList(),
        /**
         * Deduplicated, normalized relays WITH their NIP-65 permission markers
         * preserved. Marker is `"read"` / `"write"` (lowercased) when the source
         * tag had one, else null (meaning "both" in NIP-65 semantics).
         */
        val relaysWithMarkers: List<RelayMarker> = emptyList(),
        /** Owner pubkey carried by an event-shaped input, when present. Informational. */
        val ownerPubkey: String? = null,
        /** Entries dropped because no recognisable relay URL could be read. */
        val skipped: Int = 0,
        /** Set when the input is structurally unrecognisable — caller surfaces it. */
        val error: String? = null,
    )

    /** A relay URL paired with its NIP-65 permission marker, as found in the source
     * file. `marker` is null when the tag had no read/write qualifier (which
     * NIP-65 treats as "both read and write"). */
    data class RelayMarker(val url: String, val marker: String? = null)

    /**
     * Build an UNSIGNED kind:10002 Relay List file for [ownerPubkey] from
     * [relays] URLs. Tags are emitted as bare `["r", url]` — no markers.
     * [createdAtSeconds] defaults to the current time.
     */
    fun export(
        ownerPubkey: String,
        relays: List<String>,
        createdAtSeconds: Long = System.currentTimeMillis() / 1000,
    ): String {
        /**
         * Fields go in as kind, created_at, pubkey, tags, content; no `id` or `sig` field is
         * written, which is what keeps the event unsigned.
         */
        val obj = buildJsonObject {
            put("kind", JsonPrimitive(RELAY_KIND))
            put("created_at", JsonPrimitive(createdAtSeconds))
            put("pubkey", JsonPrimitive(ownerPubkey))
            put("tags", buildJsonArray {
                // URLs are written exactly as passed in, with no normalization or deduplication,
                // so a repeated URL yields a repeated tag.
                relays.forEach { url ->
                    add(buildJsonArray {
                        add(JsonPrimitive("r")); add(JsonPrimitive(url))
                    })
                }
            })
            put("content", JsonPrimitive(""))
        }
        /**
         * The trailing newline makes the file end with a line break.
         */
        return pretty.encodeToString(JsonObject.serializer(), obj) + "\n"
    }

    /**
     * Export a kind 10002 with each relay's NIP-65 permission marker preserved.
     * [RelayMarker] with marker "read" / "write" emits `["r", url, "read"|"write"]`;
     * null emits the 2-element `["r", url]` both-perms form.
     */
    fun exportWithMarkers(
        ownerPubkey: String,
        relaysWithMarkers: List<RelayMarker>,
        createdAtSeconds: Long = System.currentTimeMillis() / 1000,
    ): String {
        // Produces the same event layout as `export`; only the shape of each tag can differ.
        val obj = buildJsonObject {
            put("kind", JsonPrimitive(RELAY_KIND))
            put("created_at", JsonPrimitive(createdAtSeconds))
            put("pubkey", JsonPrimitive(ownerPubkey))
            put("tags", buildJsonArray {
                relaysWithMarkers.forEach { rm ->
                    add(buildJsonArray {
                        add(JsonPrimitive("r")); add(JsonPrimitive(rm.url))
                        // The marker string is written verbatim, so any non-null value becomes a
                        // third element; on re-import `Collector.add` keeps only "read" and
                        // "write".
                        if (rm.marker != null) add(JsonPrimitive(rm.marker))
                    })
                }
            })
            put("content", JsonPrimitive(""))
        }
        return pretty.encodeToString(JsonObject.serializer(), obj) + "\n"
    }

    /**
     * Suggested filename: `tbone-relays-<pk8>-<YYYY-MM-DD>.json`, where
     * `<pk8>` is the first 8 chars of the owner pubkey.
     */
    fun suggestedFileName(ownerPubkey: String, dateYyyyMmDd: String): String {
        // `take(8)` returns the whole string when the pubkey is shorter, so "abc" with
        // "2024-01-31" gives `tbone-relays-abc-2024-01-31.json`.
        val pk8 = ownerPubkey.take(8)
        return "tbone-relays-$pk8-$dateYyyyMmDd.json"
    }

    /**
     * Parse [rawText] into relay URLs. See class doc for accepted shapes.
     * Tolerant of a leading UTF-8 BOM — stripped before the `{`/`[` sniff,
     * otherwise a BOM would push a real event down the plain-text path.
     */
    fun parse(rawText: String): Parsed {
        // The BOM is removed before trimming, and trimming lets JSON that starts after blank lines
        // still be sniffed as JSON.
        val text = rawText.removePrefix("\uFEFF").trim()
        if (text.isEmpty()) return Parsed(error = "The file is empty.")
        // The length is counted in UTF-16 chars after trimming; the empty check runs first, so a
        // whitespace-only file reports as empty rather than invalid.
        if (text.length > MAX_FILE_CHARS) {
            return Parsed(error = "The file is too large to be a relay list.")
        }
        // Sniff JSON vs plain text: anything starting with `{` or `[` is treated
        // as JSON; otherwise fall back to line-by-line URL extraction.
        if (!text.startsWith("{") && !text.startsWith("[")) return parsePlainText(text)

        // Any exception from the JSON parser is caught and turned into null, so malformed JSON
        // becomes a user-facing error instead of a throw.
        val root = runCatching { Json.parseToJsonElement(text) }.getOrNull()
            ?: return Parsed(error = "The file looks like JSON but could not be read.")
        return parseJson(root)
    }

    /**
     * The only JSON path is to fill one `Collector` from either a single object or a top-level
     * array, then apply the empty and cap checks shared by both shapes.
     */
    private fun parseJson(root: JsonElement): Parsed {
        val out = Collector()
        var owner: String? = null
        when (root) {
            is JsonObject -> {
                val err = readObject(root, out)
                if (err != null) return Parsed(error = err)
                // The owner is read from the top-level object even when relays came from loose
                // framing, so it is null when there is no `pubkey` string there.
                owner = root.str("pubkey")
            }
            is JsonArray -> {
                // A bare top-level array. If it looks like a list of kind:10002
                // events, take the newest; otherwise treat each element as a
                // relay entry (string / {url} / {r} tag / tag array).
                val events = root.filterIsInstance<JsonObject>().filter { it["tags"] is JsonArray }
                if (events.isNotEmpty()) {
                    // An event with no readable `kind` counts as a relay list, so `[{"tags":
                    // [...]}]` is accepted, but `[{"kind": 3, "tags": [...]}]` is not.
                    val relayList = events.filter { (it.int("kind") ?: RELAY_KIND) == RELAY_KIND }
                    if (relayList.isEmpty()) {
                        // The message names the kind of the first event that has one; if none has
                        // a readable kind, the generic message is used.
                        return Parsed(
                            error = events.firstNotNullOfOrNull { it.int("kind") }?.let {
                                "This file is a kind $it event, not a relay list (kind $RELAY_KIND)."
                            } ?: "Unrecognised file contents.",
                        )
                    }
                    // `relayList` is non-empty here, so `maxByOrNull` yields an element; a missing
                    // `created_at` ranks as 0, ties go to the earliest element, and the other
                    // events are ignored.
                    val newest = relayList.maxByOrNull { it.long("created_at") ?: 0L }!!
                    val err = readObject(newest, out)
                    if (err != null) return Parsed(error = err)
                    owner = newest.str("pubkey")
                } else {
                    // Reached only when no element is an object with a `tags` array, so a mix of
                    // strings and tag arrays is read entry by entry.
                    readLooseArray(root, out)
                }
            }
            else -> return Parsed(error = "Unrecognised file contents.")
        }

        // Both lists come from the same map, so they have the same length and order.
        val relays = out.relays()
        val markers = out.markers()
        // A file with no candidates at all gets a different message from one whose candidates were
        // all rejected.
        if (relays.isEmpty() && out.skipped == 0) {
            return Parsed(ownerPubkey = owner, error = "No relays found in this file.")
        }
        if (relays.isEmpty()) {
            return Parsed(ownerPubkey = owner, skipped = out.skipped, error = "No valid relay URLs found in this file.")
        }
        // The cap is checked after deduplication, so 250 lines holding 60 duplicates give 190
        // relays and pass.
        if (relays.size > MAX_RELAYS) return Parsed(error = "This file has more than $MAX_RELAYS relays — refusing to import it.")
        return Parsed(relays, markers, ownerPubkey = owner, skipped = out.skipped)
    }

    /** Field names that may hold (a container of) relays in loose framing shapes. */
    private val CONTAINER_KEYS = listOf("follows", "following", "contacts", "mutes", "list", "tags", "p")

    /** Recognised top-level field names whose value is an array of relays. */
    private val RELAY_CONTAINER_KEYS = listOf(
        "relays", "relay_list", "r", "relayUrls", "relay_urls",
    )

    /**
     * Read an object that might be an event (has a `tags` array) or a loose
     * framing object. Returns an error string when the shape is unrecognised so
     * the caller can surface a helpful message.
     */
    private fun readObject(obj: JsonObject, out: Collector): String? {
        // Event-shaped: reject a kind other than 10002, then pull the r tags.
        obj["tags"]?.let { tagsEl ->
            if (tagsEl is JsonArray) {
                // A missing or non-integer `kind` is accepted as a relay list.
                val kind = obj.int("kind")
                if (kind != null && kind != RELAY_KIND) {
                    return "This file is a kind $kind event, not a relay list (kind $RELAY_KIND)."
                }
                readTags(tagsEl, out)
                return null
            }
        }

        // Loose framing: look for known containers first, then relay containers.
        var matched = false
        // Every matching key in both lists contributes, so relays from `list` and `relays` in one
        // object are merged.
        for (key in CONTAINER_KEYS) {
            val el = obj[key] ?: continue
            when (el) {
                is JsonArray -> { readLooseArray(el, out); matched = true }
                is JsonObject -> {
                    // A nested object counts only when it is itself event-shaped; if the nested
                    // call returns an error, that error is dropped and the key simply does not
                    // match.
                    if (el["tags"] is JsonArray) {
                        val err = readObject(el, out)
                        if (err == null) matched = true
                    }
                }
                else -> Unit
            }
        }
        // These keys are checked only for arrays; a string or object value under them is ignored.
        for (key in RELAY_CONTAINER_KEYS) {
            val el = obj[key] ?: continue
            if (el is JsonArray) { readLooseArray(el, out); matched = true }
        }

        // Any matched array, even an empty one, avoids this error; an empty result is reported
        // later by `parseJson` instead.
        if (!matched) {
            return "Unrecognised file contents (no relay tags or relay list)."
        }
        return null
    }

    /** Pull every `["r", url, ...]` tag from a tags array into [out]. */
    private fun readTags(tags: JsonArray, out: Collector) {
        for (t in tags) {
            // Tags that are not arrays, and arrays whose first element is not `r`, are passed over
            // without adding to `skipped`.
            val arr = t as? JsonArray ?: continue
            val name = ((arr.getOrNull(0) as? JsonPrimitive)?.contentOrNull) ?: continue
            if (name != "r") continue
            val url = (arr.getOrNull(1) as? JsonPrimitive)?.contentOrNull
            // An `r` tag with no second element, or a non-primitive one, counts as skipped.
            if (url == null) { out.skip(); continue }
            // arr[2] is the optional NIP-65 marker ("read" / "write"). Pass it
            // through; null when absent.
            val marker = (arr.getOrNull(2) as? JsonPrimitive)?.contentOrNull
            // The raw marker is validated and lowercased inside `Collector.add`, not here.
            out.add(url, marker)
        }
    }

    /**
     * Common loose shapes a relay list is written in:
     *   - `["url-string", ...]`                          — flat URL list
     *   - `[{ "url": "wss://...", "marker": "read" }, ...]`  — typed entries
     *   - `[["r", "wss://...", "read"], ...]`             — r-tag arrays without an event wrapper
     * Each element is coerced by shape; bad shapes are counted as skipped,
     * JSON nulls are ignored.
     */
    private fun readLooseArray(arr: JsonArray, out: Collector) {
        for (el in arr) {
            when (el) {
                is JsonPrimitive -> {
                    // bare URL string (no marker info)
                    val url = el.contentOrNull ?: continue
                    // Numbers and booleans also reach `add` as text and fail normalization, so
                    // they count as skipped; only JSON null is silently ignored.
                    out.add(url)
                }
                is JsonArray -> {
                    // r-tag-style array: ["r", url, marker?]
                    val name = (el.getOrNull(0) as? JsonPrimitive)?.contentOrNull
                    if (name == "r") {
                        val url = (el.getOrNull(1) as? JsonPrimitive)?.contentOrNull
                        val marker = (el.getOrNull(2) as? JsonPrimitive)?.contentOrNull
                        if (url != null) out.add(url, marker) else out.skip()
                    } else {
                        // Tag arrays with any other name, and empty arrays, count as skipped.
                        out.skip()
                    }
                }
                is JsonObject -> {
                    // The first present string key wins in this order, so an object with both
                    // `url` and `relay` uses `url`.
                    val url = el.str("url") ?: el.str("relay") ?: el.str("relay_url") ?: el.str("r")
                    if (url != null) {
                        // Unrecognised marker values become null in `Collector.add`, so `{"url":
                        // ..., "type": "both"}` is stored with no marker.
                        val marker = el.str("marker") ?: el.str("type") ?: el.str("permission")
                        out.add(url, marker)
                    } else {
                        out.skip()
                    }
                }
                else -> out.skip()
            }
        }
    }

    /** Plain text: one URL per line, `#` comments skipped, extra whitespace/tokens ignored. */
    private fun parsePlainText(text: String): Parsed {
        val out = Collector()
        // `lineSequence` splits on `\n`, `\r\n` and `\r`, so files with any line-ending style
        // work.
        for (line in text.lineSequence()) {
            val trimmed = line.trim()
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue
            // Allow comma- or whitespace-separated lists on a single line.
            trimmed.split(Regex("[\\s,;\"'\\[\\]]+")).forEach { token ->
                if (token.isEmpty()) return@forEach
                out.add(token)
            }
        }
        val relays = out.relays()
        if (relays.isEmpty()) {
            // The skip count is kept so the caller can report how many tokens were rejected.
            return Parsed(skipped = out.skipped, error = "No valid relay URLs (wss:// or ws://) found in this file.")
        }
        if (relays.size > MAX_RELAYS) return Parsed(error = "This file has more than $MAX_RELAYS relays — refusing to import it.")
        // Plain text carries no markers, so each `RelayMarker` here has a null marker.
        return Parsed(relays, out.markers(), skipped = out.skipped)
    }

    // — small accessors —
    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
    private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
    private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull

    /**
     * Accumulates normalized relay URLs (dedup'd, stable order) along with their
     * optional NIP-65 markers, plus a skip counter for entries that didn't yield
     * a recognisable relay URL.
     */
    private class Collector {
        /**
         * Keys are normalized URLs, and insertion order gives the file-order output of `relays()`
         * and `markers()`.
         */
        private val map = LinkedHashMap<String, RelayMarker>()
        var skipped: Int = 0
            private set

        fun skip() { skipped++ }

        /** Add a relay URL with optional NIP-65 marker. Marker "read" / "write"
         * is recognised; any other value is treated as null (= both perms, the
         * NIP-65 default). */
        fun add(rawUrl: String?, marker: String? = null) {
            val url = normalizeRelayUrl(rawUrl)
            if (url == null) { skipped++; return }
            // The first occurrence wins, so a later duplicate with a different marker does not
            // change the stored marker.
            if (url in map) return
            // For example, " Write " becomes "write", while "both" or "rw" becomes null.
            val canonicalMarker = marker?.trim()?.lowercase()?.takeIf { it == "read" || it == "write" }
            map[url] = RelayMarker(url, canonicalMarker)
        }

        /**
         * Both views are fresh lists built from the map values, so callers cannot change the map
         * through them.
         */
        fun relays(): List<String> = map.values.map { it.url }
        fun markers(): List<RelayMarker> = map.values.toList()
    }

    /**
     * Normalize a relay URL via [RelayPool.normalize], or return null if [raw]
     * isn't a recognisable `wss://` / `ws://` relay URL. A leading `nostr:` is
     * stripped; bare hostnames are NOT auto-promoted to a URL.
     */
    fun normalizeRelayUrl(raw: String?): String? {
        val t = raw?.trim()?.removePrefix("nostr:")?.trim()
        if (t.isNullOrEmpty()) return null
        // Text that `URI` cannot parse, such as text containing a space, returns null.
        val uri = runCatching { URI(t) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme != "wss" && scheme != "ws") return null
        // `host` may be null for e.g. wss:/path forms; userInfo is not allowed
        // on relay URLs.
        val host = uri.host
        if (host.isNullOrBlank()) return null
        if (uri.rawUserInfo != null) return null
        // The checks above only decide whether the input is accepted; the returned form is
        // whatever `RelayPool.normalize` makes of the trimmed, prefix-stripped text.
        return RelayPool.normalize(t)
    }
}
