package io.ralraro.googlepubsub.mock

/**
 * The public key that the licence checks are set up with. The key is not part of these sources.
 */
object RalraroPublicKey {
    const val value = ""
}
