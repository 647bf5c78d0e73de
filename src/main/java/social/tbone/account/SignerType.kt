/*
 * Serializable set of signer kinds; kotlinx encodes each constant by its name.
 */
package social.tbone.account

import kotlinx.serialization.Serializable

@Serializable
enum class SignerType {
    AMBER,
    NSEC_BUNKER,
    LOCAL_KEY
}
