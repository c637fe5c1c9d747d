/*
 * Defines what contract tests drive: sending a message or awaiting one on a topic, registering
 * expectations, then stopping, which returns a verification result; the stop timeout defaults to
 * 10 * 1000.
 */
package io.ralraro.googlepubsub.mock

import io.ralraro.googlepubsub.mock.model.Expectation
import io.ralraro.googlepubsub.mock.model.GooglePubSubMessage
import io.ralraro.googlepubsub.mock.model.OperationType
import io.ralraro.googlepubsub.mock.model.VerificationResult

interface AsyncTestExecutor {
    fun sendMessage(topic: String, operationType: OperationType, message: GooglePubSubMessage): SendReceiveMessageResult
    fun awaitMessageOnTopic(topic: String, operationType: OperationType, message: GooglePubSubMessage): SendReceiveMessageResult
    fun addExpectations(expectations: List<Expectation>)
    fun stop(timeout: Int = 10 * 1000): VerificationResult
}
