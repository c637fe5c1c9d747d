/*
 * Models one request-reply example: a single publish payload and a list of subscribe payloads,
 * each holding a topic, a JSON payload and JSON-valued headers. With JsonNames, the keys "receive"
 * and "send" can also fill publish and subscribe.
 */
package io.ralraro.googlepubsub.mock

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNames
import kotlinx.serialization.json.JsonPrimitive

/**
 * Externalized example model for GooglePubSub request-reply scenarios.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class RequestReplyExternalisedExample(
    @JsonNames("name") val name: String? = null,
    @JsonNames("publish", "receive") val publish: ExamplePayload,
    @JsonNames("subscribe", "send") val subscribe: List<ExamplePayload>
) {

    /**
     * Represents a single request or response payload.
     */
    @Serializable
    data class ExamplePayload(
        val topic: String,
        val payload: JsonElement,
        val headers: Map<String, JsonElement> = emptyMap()
    ) {
        /**
         * Turns each header value into a string and keeps the keys unchanged.
         */
        fun headersAsJsonString(): Map<String, String> =
            headers.mapValues {
                // A string primitive gives its raw content, so "abc" becomes abc without quotes.
                // Numbers, booleans, null, objects and arrays keep their JSON text, so 5 becomes
                // "5".
                when (val v = it.value) {
                    is JsonPrimitive -> if (v.isString) v.content else v.toString()
                    else -> v.toString()
                }
            }
    }
}
