package io.ralraro.googlepubsub

/**
 * Version and build information of this library.
 */
object VersionInfo {
    val version = "0.1.5"
    val gitCommit = "54bec43f8d34f6555f139fc80edf690f8c9ab878"
    val gitShortCommit = "54bec43f"
    val group = "io.ralraro.googlepubsub"
    val name = "ralraro-google-pubsub"

    /**
     * Produces e.g. "v0.1.5(54bec43f)": version, then short commit in parentheses.
     */
    fun describe(): String = "v$version($gitShortCommit)"
}
