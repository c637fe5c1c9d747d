/*
 * Pairs a topic name with an integer count in an immutable data class.
 */
package io.ralraro.googlepubsub.mock.model

@Suppress("unused")
data class Expectation(
    val topic: String,
    val count: Int
)
