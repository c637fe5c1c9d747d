/*
 * Checks the error lines that Verifier builds from three inputs: the expected counts per topic,
 * the counts of valid messages received, and the invalid messages.
 */
package io.ralraro.googlepubsub.mock

import io.ralraro.googlepubsub.mock.model.GooglePubSubMessage
import io.ralraro.googlepubsub.mock.model.GooglePubSubMessageError
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class VerifierTest {
    /**
     * Builds one invalid message on the given topic.
     */
    private fun invalid(topic: String) = GooglePubSubMessageError(GooglePubSubMessage(topic, "{}"), "bad")

    @Test
    fun `each mismatch is described by its counts and schemas`() {
        // "met" matches its count and gives no line. "unexpected" has no expectation but received
        // a message. "invalid" has no valid count at all, so only its invalid message is named.
        val result = Verifier(
            expectations = mapOf("few" to 2, "many" to 1, "mixed" to 3, "invalid" to 3, "met" to 1),
            topicMessageCounts = mapOf("few" to 1, "many" to 2, "mixed" to 1, "met" to 1, "unexpected" to 1),
            invalidMessages = listOf(invalid("mixed"), invalid("invalid")),
        ).result()

        // The count words follow the number, as in "1 message" and "2 messages".
        assertEquals(
            listOf(
                "Expected 2 messages on topic: few, but received 1 message",
                "Expected 1 message on topic: many, but received 2 messages",
                "Expected 3 messages on topic: mixed, but received 1 message with valid schema and 1 message with invalid schema",
                "Expected 3 messages on topic: invalid, but received 1 message with invalid schema",
                "Expected no messages on topic: unexpected, but received 1 message",
            ),
            result.errors
        )
        assertEquals(false, result.success)
    }

    @Test
    fun `met expectations pass and none at all fail`() {
        assertEquals(true, Verifier(mapOf("met" to 1), mapOf("met" to 1), emptyList()).result().success)
        assertEquals(
            listOf("Verification error: No expectations were set for verification."),
            Verifier(emptyMap(), emptyMap(), emptyList()).result().errors
        )
    }
}
