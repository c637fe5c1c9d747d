/*
 * Checks recorded per-topic message counts against expected counts and turns each difference into
 * a readable error. result() runs the expectation pass and then the unexpected-topic pass, and
 * both append to the shared errors list. It reports success only when that list stays empty. The
 * wording of each error depends on how many entries of invalidMessages name the same topic, so
 * schema failures are reported next to the valid count.
 */
package io.ralraro.googlepubsub.mock

import io.ralraro.googlepubsub.mock.model.GooglePubSubMessageError
import io.ralraro.googlepubsub.mock.model.VerificationResult

class Verifier(
    private val expectations: Map<String, Int>,
    private val topicMessageCounts: Map<String, Int>,
    private val invalidMessages: List<GooglePubSubMessageError>,
) {
    private val errors = mutableListOf<String>()

    fun result(): VerificationResult {
        // Fails only when both maps are empty; if messages were received but no expectations were
        // set, every received topic is reported as unexpected below.
        if (hasNoExpectations()) {
            return VerificationResult(false, listOf("Verification error: No expectations were set for verification."))
        }

        verifyExpectations()
        verifyUnexpectedTopics()

        return if (errors.isEmpty()) {
            VerificationResult(true)
        } else {
            VerificationResult(false, errors)
        }
    }

    private fun hasNoExpectations(): Boolean =
        expectations.isEmpty() && topicMessageCounts.isEmpty()

    private fun verifyExpectations() {
        expectations.forEach { (topic, expected) ->
            val actual = topicMessageCounts[topic] ?: 0
            if (expected != actual) {
                errors.add(describeMismatch(expected, actual, topic))
            }
        }
    }

    private fun verifyUnexpectedTopics() {
        topicMessageCounts.forEach { (topic, actual) ->
            if (topic !in expectations) {
                // A topic with no expectation is described as expecting 0 messages.
                errors.add(describeMismatch(0, actual, topic))
            }
        }
    }

    private fun describeMismatch(expected: Int, actual: Int, topic: String): String {
        val invalidMessagesCount = countInvalidMessagesForTopic(topic)
        // Example: expected 2, actual 0 and one invalid message on topic t gives "Expected 2
        // messages on topic: t, but received 1 message with invalid schema".
        return when {
            invalidMessagesCount == 0 -> describeCountMismatch(expected, actual, topic)
            actual > 0 -> describeMixedSchemaMismatch(expected, actual, invalidMessagesCount, topic)
            else -> describeInvalidSchemaMismatch(expected, invalidMessagesCount, topic)
        }
    }

    private fun describeCount(count: Int): String = when {
        // Negative counts also read as "no messages".
        count <= 0 -> "no messages"
        count == 1 -> "$count message"
        else -> "$count messages"
    }

    private fun countInvalidMessagesForTopic(topic: String) =
        invalidMessages.count { it.googlePubSubMessage.topic == topic }

    private fun describeCountMismatch(expected: Int, actual: Int, topic: String): String =
        "Expected ${describeCount(expected)} on topic: $topic, but received ${describeCount(actual)}"

    private fun describeMixedSchemaMismatch(expected: Int, actual: Int, invalid: Int, topic: String): String =
        "Expected ${describeCount(expected)} on topic: $topic, but received ${describeCount(actual)} with valid schema and ${describeCount(invalid)} with invalid schema"

    private fun describeInvalidSchemaMismatch(expected: Int, invalid: Int, topic: String): String {
        return "Expected ${describeCount(expected)} on topic: $topic, but received ${describeCount(invalid)} with invalid schema"
    }
}
