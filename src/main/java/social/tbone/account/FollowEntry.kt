/*
 * Serializable follow record keyed by pubkey; relay and petname may be omitted, taking defaults.
 */
package social.tbone.account

import kotlinx.serialization.Serializable

@Serializable
data class FollowEntry(
    val pubkey: String,
    val relay: String = "",
    val petname: String = ""
)
