package social.tbone.lists

import kotlinx.serialization.Serializable

/**
 * A single entry in a list.
 *
 * @param pubkey   The pubkey of the listed account.
 * @param relay    Optional relay URL (may be blank).
 * @param petname  Optional petname (may be blank).
 */
@Serializable
data class ListEntry(
    val pubkey: String,
    val relay: String = "",
    val petname: String = "",
)
