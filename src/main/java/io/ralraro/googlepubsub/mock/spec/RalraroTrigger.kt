/*
 * Pairs a command with an ISO-8601 timeout that defaults to five seconds.
 */
package io.ralraro.googlepubsub.mock.spec

import org.joda.time.Period

data class RalraroTrigger(
    val command: String = "",
    val timeout: String = "PT5S",
) {
    fun timeoutInMillis(): Long {
        // PT2M gives 120000; malformed or month-based periods throw instead of returning.
        return Period.parse(timeout).toStandardDuration().millis
    }
}
