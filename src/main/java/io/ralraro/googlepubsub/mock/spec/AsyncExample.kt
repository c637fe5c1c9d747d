/*
 * One inline example, reduced to strings and tagged with its channel and action label.
 */
package io.ralraro.googlepubsub.mock.spec

data class AsyncExample(
    val name: String,
    val channelName: String,
    val operation: String,
    val payload: String,
    val headers: Map<String, String> = emptyMap()
)
