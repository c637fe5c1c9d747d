/*
 * Checks how MessagePattern splits a message into payload and headers. Header values arrive as
 * text and are parsed by the pattern under their key. A match reports payload and header failures
 * together, under PAYLOAD and HEADERS.
 */
package io.ralraro.googlepubsub.mock

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.googlepubsub.mock.model.MessageData
import io.ralraro.googlepubsub.mock.patterns.MessagePattern
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MessagePatternTest {
    private val resolver = Resolver()
    private val pattern = MessagePattern(
        payloadPattern = JSONObjectPattern(mapOf("id" to NumberPattern())),
        headersPattern = JSONObjectPattern(mapOf("count" to NumberPattern(), "trace?" to StringPattern()))
    )

    @Test
    fun `header values are read as text and parsed by the pattern of their plain or optional key`() {
        val value = pattern.parse(MessageData("""{"id": 1}""", """{"count": "5", "trace": "t1", "other": 7}"""), resolver)

        // "5" under count becomes a number, and "trace" is found under the optional key "trace?".
        // "other" has no pattern, so its 7 stays the text "7" and is reported as unexpected.
        assertEquals(JSONObjectValue(mapOf("count" to NumberValue(5), "trace" to StringValue("t1"), "other" to StringValue("7"))), value.headers)
        assertTrue(pattern.matches(value, resolver).reportString().contains(">> HEADERS.other"))
    }

    @Test
    fun `empty header data is an empty object, and payload and header failures are reported together`() {
        val value = pattern.parse(MessageData("""{"id": "x"}"""), resolver)

        // MessageData with no header text gives an empty object, so the required count header is
        // reported missing next to the bad id.
        assertEquals(JSONObjectValue(), value.headers)
        val report = (pattern.matches(value, resolver) as Result.Failure).reportString()
        assertTrue(report.contains(">> PAYLOAD.id") && report.contains(">> HEADERS.count"), report)
    }
}
