/*
 * Maps a geohash to the nearest Nostr relay URLs, and derives the geohash prefixes used for
 * watching and posting. closestRelays decodes the geohash to a point. It then passes that point to
 * closest, which pairs each FALLBACK entry with its haversine distance, sorts the pairs, removes
 * repeated URLs and keeps the first count. watchGeohashes and postGeohashes never decode anything
 * and work on the string alone: each lowercases it and drops characters outside the geohash
 * alphabet before cutting prefixes. The object holds no mutable state, and FALLBACK is a read-only
 * list built when the object initializes, so the calls need no particular order.
 */
package social.tbone.nostr.geohash

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pick Nostr relay URLs geographically closest to a geohash.
 *
 * Relays come from a bundled fallback list of public Nostr relays with approximate
 * coordinates.
 */
object GeohashRelays {

    /**
     * Mean Earth radius in kilometres, so haversineKm returns kilometres. It only scales every
     * distance by the same factor, so changing it would not change the order closest produces.
     */
    private const val EARTH_RADIUS_KM = 6371.0
    /**
     * Used when closestRelays is called without a count: at most five URLs come back, or fewer if
     * the table holds fewer distinct URLs.
     */
    private const val DEFAULT_COUNT = 5

    /** Closest [count] relays (as `wss://…` URLs) for the given geohash. */
    fun closestRelays(geohash: String, count: Int = DEFAULT_COUNT): List<String> {
        // Geohash.decode returns a nullable point, and a null result ends the call with an empty
        // list instead of an exception. Callers must therefore treat an empty result as "no
        // location" as well as "no relays".
        val loc = Geohash.decode(geohash) ?: return emptyList()
        // The whole bundled table is ranked on every call, with no caching. A count of 0 gives an
        // empty list. A count larger than the number of distinct URLs gives all of them. A
        // negative count makes take() in closest throw IllegalArgumentException.
        return closest(loc.latitude, loc.longitude, FALLBACK, count)
    }

    /**
     * Geohash prefix levels to watch for a reference geohash (the user's location):
     * the full code and every shorter prefix down to 4 chars, longest first.
     * Codes shorter than 4 chars are returned as they are.
     */
    fun watchGeohashes(code: String): List<String> {
        // Lowercasing comes first so uppercase input survives the filter. The allowed set is the
        // 32-character geohash alphabet, which has no 'a', 'i', 'l' or 'o'. Those letters, spaces
        // and punctuation are dropped silently rather than rejected. For example, "U33D!" becomes
        // "u33d".
        val clean = code.lowercase().filter { it in "0123456789bcdefghjkmnpqrstuvwxyz" }
        // Anything under four usable characters, such as "u3", comes back as a one-element list
        // holding the cleaned string. No prefixes are generated and no error is raised.
        if (clean.length < 4) return listOf(clean)
        // The range runs from 4 to the full length inclusive, so the result holds length - 3
        // entries. Reversing puts the most precise cell first. For example, "u33dc0" (length 6)
        // gives 4..6, which maps to "u33d", "u33dc", "u33dc0" and is then reversed to "u33dc0",
        // "u33dc", "u33d". A code of exactly four characters yields just itself.
        return (4..clean.length).map { clean.substring(0, it) }.reversed()
    }

    /**
     * Geohashes a note at [code] is posted to: always the full code, plus its
     * 5-char prefix when the code is longer than that.
     */
    fun postGeohashes(code: String): List<String> {
        // Uses the same cleaning as watchGeohashes, so a posted code and a watched code made from
        // the same raw input match character for character.
        val clean = code.lowercase().filter { it in "0123456789bcdefghjkmnpqrstuvwxyz" }
        // The full cleaned code goes first, so it is the first element of the result whatever its
        // length.
        val out = mutableListOf(clean)
        // The five-character prefix is added only for codes of six or more characters. For
        // example, "u33dc0q" gives "u33dc0q" then "u33dc". A code of five or fewer characters is
        // posted under itself alone, so the result never has more than two entries. A
        // five-character prefix lies in the 4-to-full range that watchGeohashes returns, so a
        // watcher whose code starts with those five characters sees the note at that level.
        if (clean.length > 5) out += clean.substring(0, 5)
        return out.distinct()
    }

    // -- internals -----------------------------------------------------------

    private data class GeoRelay(val host: String, val relay: String, val latitude: Double, val longitude: Double)

    /**
     * Ranks relays by great-circle distance from (lat, lon). Sorting uses distance first and the
     * URL string second. Many table entries share identical coordinates, and therefore identical
     * distances, so the URL tie-break decides which of them are returned, and the result does not
     * depend on the order of FALLBACK. The table repeats some hosts. distinct() runs after sorting
     * and keeps the first copy of each URL, so take(count) counts unique URLs. Each call costs one
     * distance per entry plus an O(n log n) sort.
     */
    private fun closest(lat: Double, lon: Double, relays: List<GeoRelay>, count: Int): List<String> =
        relays
            .map { it.relay to haversineKm(lat, lon, it.latitude, it.longitude) }
            .sortedWith(compareBy({ it.second }, { it.first })) // distance, then URL — deterministic
            .map { it.first }
            .distinct()
            .take(count)

    /**
     * Haversine great-circle distance between two points given in degrees, returned in kilometres
     * on a sphere of radius EARTH_RADIUS_KM.
     */
    private fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Both differences are taken in degrees and then converted. Longitude differences are not
        // wrapped, but the sine-squared term below gives the same value for differences that
        // differ by 360°, so crossing ±180° is handled.
        val dLat = (lat2 - lat1).toRadians()
        val dLon = (lon2 - lon1).toRadians()
        // The value a is the squared half-chord between the points on a unit sphere,
        // mathematically in [0, 1]. For a 1° change in latitude at the same longitude: dLat ≈
        // 0.0174533 rad, and a = sin²(0.0087266) ≈ 7.615e-5.
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(lat1.toRadians()) * cos(lat2.toRadians()) * sin(dLon / 2) * sin(dLon / 2)
        // Floating-point rounding can push sqrt(a) slightly above 1 for near-antipodal points, and
        // asin of such a value is NaN. Clamping to 1.0 caps the distance at π × 6371 ≈ 20015 km.
        // Continuing the 1° example: sqrt(a) ≈ 0.0087265, asin gives ≈ 0.0087266, and 2 × 6371 ×
        // 0.0087266 ≈ 111.19 km.
        return 2 * EARTH_RADIUS_KM * asin(min(1.0, sqrt(a)))
    }

    /**
     * Degrees to radians: 180.0 maps to π and 90.0 maps to π/2. It is private and scoped to this
     * object.
     */
    private fun Double.toRadians() = this / 180.0 * PI

    private fun relay(host: String, lat: Double, lon: Double) = GeoRelay(host, "wss://$host", lat, lon)

    /**
     * Bundled relay table in declaration order, with latitude first and longitude second. The same
     * host can appear more than once, and many hosts share identical coordinates. closest removes
     * repeated URLs and breaks distance ties by URL, so reordering or duplicating entries here
     * does not change results. A host listed twice with different coordinates would rank by
     * whichever copy sorts first.
     */
    private val FALLBACK = listOf(
        relay("relay.wisp.talk", 49.4543, 11.0746),
        relay("rilo.nostria.app", 43.6532, -79.3832),
        relay("relay.angor.io", 48.1046, 11.6002),
        relay("dm-test-strfry-generic.samt.st", 43.6532, -79.3832),
        relay("relay.getsafebox.app", 43.6532, -79.3832),
        relay("syb.lol", 34.0549, -118.2430),
        relay("nostr.relay-host-a.example", 60.1699, 24.9384),
        relay("ynostr.relay-host-b.example", 60.1699, 24.9384),
        relay("mostro-p2p.tech", 50.1109, 8.68213),
        relay("vault.iris.to", 43.6532, -79.3832),
        relay("x.kojira.io", 43.6532, -79.3832),
        relay("relay.wasabiwallet.io", 43.6532, -79.3832),
        relay("relay.lanacoin-eternity.com", 40.8302, -74.1299),
        relay("relay.mappingbitcoin.com", 43.6532, -79.3832),
        relay("relay.mostro.network", 40.8302, -74.1299),
        relay("relay.endfiat.money", 59.3327, 18.0656),
        relay("strfry.apps3.slidestr.net", 40.4167, -3.70329),
        relay("nostr.notribe.net", 40.8302, -74.1299),
        relay("relayone.geektank.ai", 39.0997, -94.5786),
        relay("relay.cypherflow.ai", 48.8575, 2.35138),
        relay("relay.nostu.be", 40.4167, -3.70329),
        relay("relay.snort.social", 53.3498, -6.26031),
        relay("relay-arg.zombi.cloudrodion.com", 1.35208, 103.82),
        relay("relay.ordoplay.com", 50.1109, 8.68213),
        relay("bendernostur.duckdns.org:8443", 50.1109, 8.68213),
        relay("social.amanah.eblessing.co", 48.1046, 11.6002),
        relay("no.str.cr", 8.96171, -83.5246),
        relay("offchain.bostr.online", 43.6532, -79.3832),
        relay("relay.angor.io", 48.1046, 11.6002),
        relay("relay.chatbett.de", 40.7128, -74.0060),
        relay("nostr.data.haus", 50.4754, 12.3683),
        relay("relay.mmwaves.de", 48.8575, 2.35138),
        relay("relay.relay-host-c.example", 46.5971, 9.59652),
        relay("relay.openresist.com", 43.6532, -79.3832),
        relay("cache.trustr.ing", 43.6548, -79.3885),
        relay("conduitl2.fly.dev", 38.7946, -106.5350),
        relay("dm-test-strfry-discovery.samt.st", 43.6532, -79.3832),
        relay("relayrs.notoshi.win", 43.6532, -79.3832),
        relay("nostr.pbfs.io", 50.4754, 12.3683),
        relay("relay.gulugulu.moe", 43.6532, -79.3832),
        relay("relay.ditto.pub", 43.6532, -79.3832),
        relay("portal-relay.pareto.space", 49.0291, 8.35696),
        relay("relay.mmwaves.de", 48.8575, 2.35138),
        relay("relay.favillakey.io", -27.4705, 153.026),
        relay("temp.iris.to", 43.6532, -79.3832),
        relay("nostr.whitenode45.ddns.net", 40.55, -74.4758),
        relay("relay.littlebitstudios.com", 43.6532, -79.3832),
        relay("nostr.spicyz.io", 43.6532, -79.3832),
        relay("relay.nostrian-conquest.com", 41.223, -111.974),
        relay("relay.veganostr.com", 60.1699, 24.9384),
        relay("nostr.robosats.org", 64.1476, -21.9392),
        relay("dev.relay.stream", 43.6532, -79.3832),
        relay("relay.getvia.xyz", 60.1699, 24.9384),
        relay("nostr-01.yakihonne.com", 1.32123, 103.695),
        relay("nostr.relay-host-d.example", 37.3986, -121.964),
        relay("relay.underorion.se", 50.1109, 8.68213),
        relay("nostrelay.circum.space", 52.2245, 8.8260),
        relay("relay.getsafebox.app", 43.6532, -79.3832),
        relay("relay-us.zombi.cloudrodion.com", 40.7862, -74.0743),
        relay("relay.bitmacro.cloud", 43.6532, -79.3832),
        relay("nostr.sathoarder.com", 48.5734, 7.75211),
        relay("nostr.easycryptosend.it", 43.6532, -79.3832),
        relay("relay.novospes.com", 43.6532, -79.3832),
        relay("nostr2.girino.org", 43.6532, -79.3832),
        relay("relay.ohstr.com", 43.6532, -79.3832),
        relay("nostr.relay-host-d.example", 37.3986, -121.964),
        relay("relay.nuts.cash", 52.3676, 4.90414),
        relay("prl.plus", 55.7628, 37.5983),
        relay("relay.trotters.cc", 43.6532, -79.3832),
        relay("nostr.debate.report", 50.1109, 8.68213),
        relay("relay.manneken.brussels", 49.4543, 11.0746),
        relay("relay.bullishbounty.com", 43.6532, -79.3832),
        relay("nostr.2b9t.xyz", 34.0549, -118.2430),
        relay("relay.relay-host-e.example", 39.0438, -77.4874),
        relay("relay.nostrmap.net", 60.1699, 24.9384),
        relay("tribune-panel-growing-noon.trycloudflare.com", 43.6532, -79.3832),
        relay("relay.bullishbounty.com", 43.6532, -79.3832),
        relay("relay.keykeeper.world", 40.7824, -74.0711),
        relay("relay.aarpia.com", 37.3986, -121.964),
        relay("porchlight.social", 43.6532, -79.3832),
        relay("testnet-relay.samt.st", 40.8302, -74.1299),
        relay("nostr.data.haus", 50.4754, 12.3683),
        relay("relay.arx-ccn.com", 50.4754, 12.3683),
        relay("relay.directsponsor.net", 42.8864, -78.8784),
        relay("nostr.wecsats.io", 43.6532, -79.3832),
        relay("relay.vrtmrz.net", 43.6532, -79.3832),
        relay("relay2.fiatdenier.com", 50.1013, 8.62643),
        relay("relay-can.zombi.cloudrodion.com", 43.6532, -79.3832),
        relay("relay.nexterz.com", 43.6532, -79.3832),
        relay("relay.openresist.com", 43.6532, -79.3832),
        relay("relay.satmaxt.xyz", 43.6532, -79.3832),
        relay("relay.sovereignresonance.org", 48.8575, 2.35138),
        relay("testnet-relay.samt.st", 40.8302, -74.1299),
        relay("nostr.unkn0wn.world", 46.8499, 9.53287),
        relay("nostrbtc.com", 43.6532, -79.3832),
        relay("21milionidinostr.duckdns.org", 45.5192, 9.08625),
        relay("relay2.angor.io", 48.1046, 11.6002),
        relay("relay.edufeed.org", 49.4521, 11.0767),
        relay("maxq.descendant.io", 43.6532, -79.3832),
        relay("0x-nostr-relay.fly.dev", 38.7946, -106.5350),
        relay("nostr.tagomago.me", 42.3601, -71.0589),
        relay("nostr-relay.xbytez.io", 50.6924, 3.20113),
        relay("nos.lol", 50.4754, 12.3683),
        relay("relay.cosmicbolt.net", 37.3986, -121.964),
        relay("nostr-dev.wellorder.net", 45.5201, -122.99),
        relay("talon.quest", 43.6532, -79.3832),
        relay("nostr.tabordalab.com", 60.1699, 24.9384),
        relay("relay.otrta.me", 50.1109, 8.68213),
        relay("relay.sincensura.org", 43.6532, -79.3832),
        relay("relay.edufeed.org", 49.4521, 11.0767),
        relay("bitchat.nostr1.com", 40.7057, -74.0136),
        relay("syb.lol", 34.0549, -118.2430),
        relay("nostr.openhoofd.nl", 51.5717, 3.70417),
        relay("relay-fra.zombi.cloudrodion.com", 48.8566, 2.35222),
        relay("ec2.f7z.io", 60.1699, 24.9384),
        relay("relay.agorist.space", 52.3734, 4.89406),
        relay("nostr.relay.hedwig.sh", 60.1699, 24.9384),
        relay("nostrelay.circum.space", 52.2245, 8.8260),
        relay("relay.relay-host-f.example", 50.9871, 2.12554),
        relay("nostrcity-club.fly.dev", 38.7946, -106.5350),
        relay("fanfares.nostr1.com", 40.7057, -74.0136),
        relay("relay.vrtmrz.net", 43.6532, -79.3832),
        relay("bitcoinostr.duckdns.org", 41.1976, 1.11167),
        relay("nostr.spicyz.io", 43.6532, -79.3832),
        relay("relay.agentry.com", 42.8864, -78.8784),
        relay("fanfares.nostr1.com", 40.7057, -74.0136),
        relay("nostrride.io", 37.3986, -121.964),
        relay("nostr.relay-host-q.example", 50.1109, 8.68213),
        relay("nostr.islandarea.net", 35.4669, -97.6473),
        relay("nostr2.girino.org", 43.6532, -79.3832),
        relay("relay.bornheimer.app", 50.1109, 8.68213),
        relay("nostr.sovereignservices.xyz", 43.6532, -79.3832),
        relay("nostr-relay.zimage.com", 34.2820, -118.439),
        relay("nostr.tac.lol", 47.4748, -122.273),
        relay("nostr.oxtr.dev", 50.4754, 12.3683),
        relay("dm-test-strfry-discovery.samt.st", 43.6532, -79.3832),
        relay("myvoiceourstory.org", 37.3598, -121.981),
        relay("nostr-02.yakihonne.com", 1.32123, 103.695),
        relay("relay.ru.ac.th", 13.7607, 100.627),
        relay("nostr-rs-relay.dev.fedibtc.com", 39.0438, -77.4874),
        relay("relay.nostriot.com", 41.5695, -83.9786),
        relay("nostr.azzamo.net", 52.2633, 21.0283),
        relay("nostr.relay-host-i.example", 47.4941, -122.294),
        relay("relay-dev.gulugulu.moe", 43.6532, -79.3832),
        relay("strfry.shock.network", 39.0438, -77.4874),
        relay("purplerelay.com", 43.6532, -79.3832),
        relay("relay.btcforplebs.com", 43.6532, -79.3832),
        relay("nostr.sathoarder.com", 48.5734, 7.75211),
        relay("relay.beamhop.com", 43.6532, -79.3832),
        relay("nostr.plantroon.com", 50.1013, 8.62643),
        relay("nostr.stakey.net", 52.3676, 4.90414),
        relay("relay.fundstr.me", 42.3601, -71.0589),
        relay("bruh.samt.st", 43.6532, -79.3832),
        relay("nostr.azzamo.net", 52.2633, 21.0283),
        relay("nostr.21crypto.ch", 47.5356, 8.73209),
        relay("relay.wellorder.net", 45.5201, -122.99),
        relay("nostr.stakey.net", 52.3676, 4.90414),
        relay("bunk-test.feeds.relay.tools", 38.6327, -90.1961),
        relay("nostrcity-club.fly.dev", 38.7946, -106.5350),
        relay("nostr.wecsats.io", 43.6532, -79.3832),
        relay("relay.lacrypta.ar", 43.6532, -79.3832),
        relay("public.obelisk.ar", 43.6532, -79.3832),
        relay("relay.relay-host-h.example", 52.3563, 4.95714),
        relay("relay.fckstate.net", 59.3293, 18.0686),
        relay("relay.satmaxt.xyz", 43.6532, -79.3832),
        relay("relay.olas.app", 60.1699, 24.9384),
        relay("relay.conduit.market", 38.7946, -106.5350),
        relay("relay.kaleidoswap.com", 50.8476, 4.35717),
        relay("nexus.libernet.app", 43.6532, -79.3832),
        relay("relay.relay-host-g.example", 49.4543, 11.0746),
        relay("freelay.sovbit.host", 60.1699, 24.9384),
        relay("articles.layer3.news", 37.3387, -121.885),
        relay("nostr.88mph.life", 52.19410, -2.21905),
        relay("relay.scuba323.com", 40.8218, -74.4500),
        relay("nostr.highway15.net", 28.0445, -82.6699),
        relay("nostr.mikoshi.de", 50.1109, 8.68213),
        relay("nos.lol", 50.4754, 12.3683),
        relay("nostr.dlcdevkit.com", 40.0992, -83.1141),
        relay("relay.pyramid.li", 47.4093, 8.46503),
        relay("reraw.pbla2fish.cc", 43.6532, -79.3832),
        relay("nostr.twinkle.lol", 51.9020, 7.66570),
        relay("relayone.geektank.ai", 39.0997, -94.5786),
        relay("nostr.ltd", 19.076, 72.8777),
        relay("relay02.lnfi.network", 35.6764, 139.65),
        relay("relay.dyne.org", 49.0291, 8.35705),
        relay("bucket.coracle.social", 37.7775, -122.397),
        relay("relayone.soundhsa.com", 39.0997, -94.5786),
        relay("relay.satlantis.io", 39.0438, -77.4874),
        relay("relay.samt.st", 40.8302, -74.1299),
        relay("soloco.nl", 43.6532, -79.3832),
        relay("rilo.nostria.app", 43.6532, -79.3832),
        relay("relay.mostr.pub", 43.6532, -79.3832),
        relay("nostr-relay.nextblockvending.com", 47.2343, -119.853),
        relay("relay.openfarmtools.org", 60.1699, 24.9384),
        relay("nostr.2b9t.xyz", 34.0549, -118.2430),
        relay("relay.relay-host-h.example", 52.3563, 4.95714),
        relay("strfry.shock.network", 39.0438, -77.4874),
        relay("nostr.relay-host-j.example", 42.8864, -78.8784),
        relay("relay.mrmave.work", 43.6532, -79.3832),
        relay("cs-relay.nostrdev.com", 50.4754, 12.3683),
        relay("relay.cosmicbolt.net", 37.3986, -121.964),
        relay("wheat.happytavern.co", 43.6532, -79.3832),
        relay("relay.veganostr.com", 60.1699, 24.9384),
        relay("nostr.carroarmato0.be", 50.914, 3.21378),
        relay("yabu.me", 35.6092, 139.73),
        relay("relay.nostreon.com", 60.1699, 24.9384),
        relay("strfry.bonsai.com", 39.0438, -77.4874),
        relay("nostr.relay-host-k.example", 52.5244, 13.4105),
        relay("top.testrelay.top", 43.6532, -79.3832),
        relay("relay.44billion.net", 43.6532, -79.3832),
        relay("relay.cyberguy.fyi", 52.6907, 4.8181),
        relay("chat-relay.zap-work.com", 43.6532, -79.3832),
        relay("budabit.nostr1.com", 40.7057, -74.0136),
        relay("relay.yoinekodo.jp", 43.6532, -79.3832),
        relay("relayone.soundhsa.com", 39.0997, -94.5786),
        relay("nostr-02.uid.ovh", 50.9871, 2.12554),
        relay("nostr.pbfs.io", 50.4754, 12.3683),
        relay("relay1.nostrchat.io", 60.1699, 24.9384),
        relay("public.crostr.com", 43.6532, -79.3832),
        relay("relay.wavlake.com", 41.2619, -95.8608),
        relay("articles.layer3.news", 37.3387, -121.885),
        relay("ribo.nostria.app", 43.6532, -79.3832),
        relay("nostr-01.yakihonne.com", 1.32123, 103.695),
        relay("testr.nymble.world", 40.8054, -74.0241),
        relay("nrs-01.darkcloudarcade.com", 39.0997, -94.5786),
        relay("x.kojira.io", 43.6532, -79.3832),
        relay("nostr.girino.org", 43.6532, -79.3832),
        relay("nostr.girino.org", 43.6532, -79.3832),
        relay("ribo.us.nostria.app", 43.6532, -79.3832),
        relay("infinity-signal-relay.digitalforlifeagency.workers.dev", 43.6532, -79.3832),
        relay("relay.libernet.app", 43.6532, -79.3832),
        relay("inbox.scuba323.com", 40.8218, -74.4500),
        relay("relay.lightning.pub", 39.0438, -77.4874),
        relay("relay.notoshi.win", 13.3396, 100.930),
        relay("relay.nmail.li", 50.9871, 2.12554),
        relay("nostr.overmind.lol", 43.6532, -79.3832),
        relay("nostr.nodesmap.com", 59.3327, 18.0656),
        relay("relay.relay-host-e.example", 39.0438, -77.4874),
        relay("relay.loveisbitcoin.com", 43.6532, -79.3832),
        relay("nostr.myshosholoza.co.za", 52.3676, 4.90414),
        relay("relay.kilombino.com", 43.6532, -79.3832),
        relay("relay.satsmarkt.club", 52.6907, 4.8181),
        relay("nostr.4rs.nl", 49.0291, 8.35696),
        relay("relay.decentralia.fr", 48.122, 11.589),
        relay("offchain.pub", 39.1585, -94.5728),
        relay("nostr.relay-host-q.example", 50.1109, 8.68213),
        relay("testnet.samt.st", 43.6532, -79.3832),
        relay("nosflare-leefcore.leefcore.workers.dev", 43.6532, -79.3832),
        relay("nostr.fullstackcash.net", 45.5201, -122.99),
        relay("nostr.vulpem.com", 49.4543, 11.0746),
        relay("purplerelay.com", 43.6532, -79.3832),
        relay("relay.lightning.pub", 39.0438, -77.4874),
        relay("relay.degmods.com", 50.4754, 12.3683),
        relay("bridge.tagomago.me", 42.3601, -71.0589),
        relay("relay.nostx.io", 43.6532, -79.3832),
        relay("nostr-relay.xbytez.io", 50.6924, 3.20113),
        relay("nostr.dlcdevkit.com", 40.0992, -83.1141),
        relay("nostr.thebiglake.org", 32.71, -96.6745),
        relay("nostr.relay-host-l.example", 50.1109, 8.68213),
        relay("relay.nostrops.com", 32.71, -96.6745),
        relay("relay.atsocy.com", 43.6532, -79.3832),
        relay("memlay.v0l.io", 53.3498, -6.26031),
        relay("schnorr.me", 43.6532, -79.3832),
        relay("nostr.mom", 50.4754, 12.3683),
        relay("relay.illuminodes.com", 43.6532, -79.3832),
        relay("relay.nostrmap.net", 60.1699, 24.9384),
        relay("relay.ditto.pub", 43.6532, -79.3832),
        relay("nostr-pub.wellorder.net", 45.5201, -122.99),
        relay("relay.relay-host-m.example", 47.6740, -122.122),
        relay("nostr.rtvslawenia.com", 49.4543, 11.0746),
        relay("nostr.wild-vibes.ts.net", 48.8566, 2.35222),
        relay("relay.relay-host-n.example", -19.4692, -42.5315),
        relay("treuzkas.branruz.com", 48.8575, 2.35138),
        relay("relay.trotters.cc", 43.6532, -79.3832),
        relay("relay.fiatdenier.com", 43.7787, -79.5393),
        relay("nostr.red5d.dev", 43.6532, -79.3832),
        relay("nostr.carroarmato0.be", 50.914, 3.21378),
        relay("nostr.tac.lol", 47.4748, -122.273),
        relay("nostr.relay-host-a.example", 60.1699, 24.9384),
        relay("relay.agorist.space", 52.3734, 4.89406),
        relay("relay.hivetalk.org", 40.8302, -74.1299),
        relay("nostr.oxtr.dev", 50.4754, 12.3683),
        relay("nostr-kyomu-haskell.onrender.com", 37.7775, -122.397),
        relay("node.kommonzenze.de", 49.4521, 11.0767),
        relay("relay.primal.net", 43.6532, -79.3832),
        relay("nexus.libernet.app", 43.6532, -79.3832),
        relay("relay.zone667.com", 60.1699, 24.9384),
        relay("nostr.hifish.org", 47.4009, 8.57814),
        relay("relay.agora.social", 50.7383, 15.0648),
        relay("nostr-relay.corb.net", 39.6478, -104.988),
        relay("ribo.eu.nostria.app", 43.6532, -79.3832),
        relay("nostr.bond", 50.1109, 8.68213),
        relay("relay.minibolt.info", 43.6532, -79.3832),
        relay("relay-rpi.edufeed.org", 49.4521, 11.0767),
        relay("nostr.plantroon.com", 50.1013, 8.62643),
        relay("ribo.nostria.app", 43.6532, -79.3832),
        relay("nostr-rs-relay.dev.fedibtc.com", 39.0438, -77.4874),
        relay("relay.earthly.city", 34.1749, -118.54),
        relay("basspistol.org", 49.0291, 8.35696),
        relay("relay.relay-host-g.example", 49.4543, 11.0746),
        relay("relay.wavefunc.live", 41.8781, -87.6298),
        relay("relay.sharegap.net", 43.6532, -79.3832),
        relay("relay.erybody.com", 41.4513, -81.7021),
        relay("relay.plebeian.market", 50.1109, 8.68213),
        relay("nostr.overmind.lol", 43.6532, -79.3832),
        relay("ribo.us.nostria.app", 43.6532, -79.3832),
        relay("nostr.purpura.cloud", 43.6532, -79.3832),
        relay("buzz.ac2n-share.kozow.com", 45.764, 4.83566),
        relay("nostr.spaceshell.xyz", 43.6532, -79.3832),
        relay("relay.lanavault.space", 60.1699, 24.9384),
        relay("relay.staging.plebeian.market", 51.5072, -0.127586),
        relay("relay.ohstr.com", 43.6532, -79.3832),
        relay("relay.mostr.pub", 43.6532, -79.3832),
        relay("nostr-rs-relay-qj1h.onrender.com", 37.7775, -122.397),
        relay("relay.layer.systems", 49.0291, 8.35695),
        relay("nostr.planix.org", 43.6532, -79.3832),
        relay("relay.beginningend.com", 35.2227, -97.4786),
        relay("chat-relay.zap-work.com", 43.6532, -79.3832),
        relay("relay.chorus.community", 48.5333, 10.7),
        relay("schnorr.me", 43.6532, -79.3832),
        relay("public.crostr.com", 43.6532, -79.3832),
        relay("relay.internationalright-wing.org", -22.4692, -48.9875),
        relay("strfry.bonsai.com", 39.0438, -77.4874),
        relay("dev-relay.nostreon.com", 60.1699, 24.9384),
        relay("nostr.snowbla.de", 50.4754, 12.3683),
        relay("adre.su", 59.9311, 30.3609),
        relay("nostr.na.social", 43.6532, -79.3832),
        relay("rele.speyhard.fi", 50.1109, 8.68213),
        relay("nip85.nosfabrica.com", 39.0997, -94.5786),
        relay("relay.olas.app", 60.1699, 24.9384),
        relay("nostr.islandarea.net", 35.4669, -97.6473),
        relay("nostr-relay.corb.net", 39.6478, -104.988),
        relay("nostr.snowbla.de", 50.4754, 12.3683),
        relay("ribo.eu.nostria.app", 43.6532, -79.3832),
        relay("relay.nostr.net", 43.6532, -79.3832),
        relay("relay.sigit.io", 50.4754, 12.3683),
        relay("auth.nostr1.com", 40.7057, -74.0136),
        relay("chorus.relay-host-o.example", 45.5201, -122.99),
        relay("nostr-verified.wellorder.net", 45.5201, -122.99),
        relay("relay.orly.dev", 32.7767, -96.797),
        relay("nostr.rtvslawenia.com", 49.4543, 11.0746),
        relay("relay.staging.plebeian.market", 51.5072, -0.127586),
        relay("bcast.girino.org", 43.6532, -79.3832),
        relay("relay.wavlake.com", 41.2619, -95.8608),
        relay("relay.lanacoin-eternity.com", 40.8302, -74.1299),
        relay("kotukonostr.onrender.com", 37.7775, -122.397),
        relay("relay.flashapp.me", 43.6548, -79.3885),
        relay("relay.plebeian.market", 50.1109, 8.68213),
        relay("relay.mypathtofire.de", 42.8864, -78.8784),
        relay("dm-test-nostr-rs-42-disabled.samt.st", 43.6532, -79.3832),
        relay("relay2.angor.io", 48.1046, 11.6002),
        relay("relay.staging.commonshub.brussels", 49.4543, 11.0746),
        relay("nostr.mom", 50.4754, 12.3683),
        relay("spamspamspamspam.rest", 43.6532, -79.3832),
        relay("nostr.janx.com", 43.6532, -79.3832),
        relay("nrs-01.darkcloudarcade.com", 39.0997, -94.5786),
        relay("strfry.ymir.cloud", 43.6532, -79.3832),
        relay("relay.tdw.gg", 34.0549, -118.243),
        relay("relay2.veganostr.com", 60.1699, 24.9384),
        relay("relay.libernet.app", 43.6532, -79.3832),
        relay("staging.yabu.me", 35.6092, 139.73),
        relay("no.str.cr", 8.96171, -83.5246),
        relay("nostr.myshosholoza.co.za", 52.3676, 4.90414),
        relay("nostr-01.uid.ovh", 50.9871, 2.12554),
        relay("insta-relay.apps3.slidestr.net", 40.4167, -3.70329),
        relay("relay.nostr.com", 50.1109, 8.68213),
        relay("relay.endfiat.money", 59.3327, 18.0656),
        relay("vm-1734.lnvps.cloud", 53.3498, -6.26031),
        relay("relay-dev.gulugulu.moe", 43.6532, -79.3832),
        relay("relay.qstr.app", 50.1109, 8.68213),
        relay("cs-relay.nostrdev.com", 50.4754, 12.3683),
        relay("relay.wavefunc.live", 41.8781, -87.6298),
        relay("nostr-relay.cbrx.io", 43.6532, -79.3832),
        relay("vault.iris.to", 43.6532, -79.3832),
        relay("nostr.liberty.fans", 36.8767, -89.5879),
        relay("relayrs.notoshi.win", 43.6532, -79.3832),
        relay("relay.gulugulu.moe", 43.6532, -79.3832),
        relay("relay.wisp.talk", 49.4543, 11.0746),
        relay("relay-rpi.edufeed.org", 49.4521, 11.0767),
        relay("relay.nearhood.co.uk", 51.5134, -0.0890675),
        relay("relay-testnet.k8s.layer3.news", 37.3387, -121.885),
        relay("relay.chorus.community", 48.5333, 10.7),
        relay("relay.sigit.io", 50.4754, 12.3683),
        relay("relay.tdw.lol", 41.8781, -87.6298),
        relay("nostr.relay-host-p.example", 43.6532, -79.3832),
        relay("relay01.lnfi.network", 35.6764, 139.65),
        relay("offchain.pub", 39.1585, -94.5728),
        relay("relay.satsapp.me", 50.4754, 12.3683),
        relay("nostr.iskarion.ddns.net", 43.30760, -2.95421),
        relay("relay.layer.systems", 49.0291, 8.35695),
        relay("relay.s-w.art", 43.6532, -79.3832),
    )
}
