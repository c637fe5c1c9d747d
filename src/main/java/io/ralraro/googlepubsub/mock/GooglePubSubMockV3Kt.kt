package io.ralraro.googlepubsub.mock

/**
 * As a data class, equality compares fields; messageConsumer lambdas compare by reference.
 */
internal data class ExpectationInfo(
    val topic: String,
    val port: Int,
    val contractPath: String,
    val operationId: String,
    val messageTimeout: Int,
    val messageConsumer: (TopicAndMessage) -> Unit,
    val operationName: String
)

internal data class TopicAndMessage(val topic: String, val message: String)
