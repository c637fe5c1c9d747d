/*
 * Holds a message's topic, payload and string headers, and compares two messages by topic, parsed
 * payload and the headers this message lists.
 */
package io.ralraro.googlepubsub.mock.model

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.pattern.parsedValue

data class GooglePubSubMessage(val topic: String, val payload: String, val headers: Map<String, String> = emptyMap()) {
    /**
     * Writes the headers map out as a JSON object string using a fresh ObjectMapper.
     */
    fun headersAsJsonString(): String {
        return ObjectMapper().writeValueAsString(headers)
    }

    // Header values that parse as JSON objects become maps; anything else stays the raw string
    fun parsedHeaders(): Map<String, Any> {
        val objectMapper = ObjectMapper()
        return headers.mapValues { entry ->
            try {
                // A header holding JSON null makes the !! throw, and the catch turns that back
                // into the raw string.
                objectMapper.readValue(entry.value, MutableMap::class.java)!!
            } catch (e: Exception) {
                entry.value
            }
        }
    }

    fun equalTo(other: GooglePubSubMessage): Boolean {
        val headerJsonObject = parsedJSONObject(ObjectMapper().writeValueAsString(this.headers)).jsonObject
        val otherHeaderJsonObject = parsedJSONObject(ObjectMapper().writeValueAsString(other.headers)).jsonObject

        // Only keys in this message's headers are checked, so extra headers on the other message
        // still match, and empty headers match anything.
        val headerMatches = when {
            headerJsonObject.isEmpty() -> true
            else -> headerJsonObject.all {
                // Spaces are stripped from both values before comparing; a key missing from the
                // other message gives null and fails.
                val expectedHeader = it.value.toStringLiteral().replace(" ", "")
                val otherHeaderValue = otherHeaderJsonObject[it.key]?.toStringLiteral()?.replace(" ", "")
                expectedHeader == otherHeaderValue
            }
        }

        return this.topic == other.topic &&
                parsedValue(this.payload) == parsedValue(other.payload) &&
                headerMatches
    }
}
