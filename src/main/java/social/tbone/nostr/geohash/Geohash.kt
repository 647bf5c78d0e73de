/*
 * Decodes a geohash into the centre point of its cell.
 */
package social.tbone.nostr.geohash

object Geohash {
    private const val ALPHABET = "0123456789bcdefghjkmnpqrstuvwxyz"

    data class Point(val latitude: Double, val longitude: Double)

    /** The cell centre, or null for blank text or any character outside the geohash alphabet. */
    fun decode(geohash: String): Point? {
        val code = geohash.trim().lowercase()
        if (code.isEmpty()) return null
        var latMin = -90.0; var latMax = 90.0
        var lonMin = -180.0; var lonMax = 180.0
        var even = true
        for (c in code) {
            val bits = ALPHABET.indexOf(c)
            if (bits < 0) return null
            for (shift in 4 downTo 0) {
                val on = (bits shr shift) and 1 == 1
                // Bits alternate, longitude first.
                if (even) {
                    val mid = (lonMin + lonMax) / 2
                    if (on) lonMin = mid else lonMax = mid
                } else {
                    val mid = (latMin + latMax) / 2
                    if (on) latMin = mid else latMax = mid
                }
                even = !even
            }
        }
        return Point((latMin + latMax) / 2, (lonMin + lonMax) / 2)
    }
}
