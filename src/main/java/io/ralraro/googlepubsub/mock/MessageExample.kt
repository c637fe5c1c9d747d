/*
 * Holds one example message with optional schema, topic and operation; parsedHeaders turns each
 * header value that parses as a JSON object into a map and keeps any other value as its raw
 * string.
 */
package io.ralraro.googlepubsub.mock

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.googlepubsub.mock.patterns.MessagePattern

data class MessageExample(
    val name: String? = "",
    val payload: String,
    val headers: Map<String, String> = emptyMap(),
    val pattern: MessagePattern? = null,
    val topic: String? = null,
    val operation: String? = null
) {
    fun parsedHeaders(): Map<String, Any> {
        val objectMapper = ObjectMapper()
        return headers.mapValues { (_, value) ->
            try {
                objectMapper.readValue(value, Map::class.java)
            } catch (e: Exception) {
                value
            }
        }
    }
}
