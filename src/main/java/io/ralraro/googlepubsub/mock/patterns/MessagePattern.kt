/*
 * Checks, generates, parses and derives types for messages made of an optional payload and
 * optional headers, each governed by its own Pattern. Each public method handles the two parts
 * separately, skipping whichever pattern is null, then rebuilds a MessageValue or MessagePattern
 * from the pieces. Header parsing expects the headers pattern to be a JSONObjectPattern and the
 * header data to be a JSON object string.
 */
package io.ralraro.googlepubsub.mock.patterns

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.googlepubsub.mock.model.MessageData
import io.ralraro.googlepubsub.mock.model.MessageValue

class MessagePattern(
    val payloadPattern: Pattern? = null,
    val headersPattern: Pattern? = null
) {

    /**
     * Matches actual message value against message pattern.
     */
    fun matches(messageValue: MessageValue, resolver: Resolver): Result {
        // A null pattern contributes no result, so a message pattern with neither part set always
        // matches.
        val payloadResults = payloadPattern?.let {
            listOf(payloadPattern.matches(messageValue.payload, resolver).breadCrumb("PAYLOAD"))
        } ?: emptyList()

        val headersResults = headersPattern?.matches(messageValue.headers, resolver)?.let {
            listOf(it.breadCrumb("HEADERS"))
        } ?: emptyList()

        // Results from both parts are merged into one failure, so a caller sees payload and header
        // mismatches together rather than only the first one.
        val allResults = payloadResults + headersResults
        val failures = allResults.filterIsInstance<Result.Failure>()
        return if (failures.isEmpty()) Result.Success() else Result.Failure.fromFailures(failures)
    }

    /**
     * Generates a message value matching this pattern.
     */
    fun generate(resolver: Resolver): MessageValue {
        val payload = payloadPattern?.generate(resolver)
        // The cast requires the headers pattern to generate a JSON object; any other value makes
        // it throw ClassCastException.
        val headers = headersPattern?.let { it.generate(resolver) as JSONObjectValue }
        return MessageValue(payload, headers)
    }

    /**
     * Parses message data string into structured MessageValue based on this pattern.
     */
    fun parse(messageData: MessageData, resolver: Resolver): MessageValue {
        val payloadValue = payloadPattern?.parse(messageData.payload, resolver)

        val headersValue = headersPattern?.let {
            // An empty header string yields an empty object without calling the JSON parser at
            // all.
            if (messageData.headers.isEmpty()) {
                JSONObjectValue()
            } else {
                // Header values are read as strings and parsed by the pattern of the matching (or optional) key
                val headerPatterns = (headersPattern as JSONObjectPattern).pattern
                val record = parsedJSONObject(messageData.headers).jsonObject
                // Values are turned into their string form first, so every header goes through the
                // target pattern's string parse, just as the payload does.
                val stringStringRecord = record.mapValues { it.value.toStringLiteral() }
                val parsedRecord = stringStringRecord.mapValues {
                    // For example, header "count" with value 5 finds pattern key "count?", whose
                    // pattern parses "5"; a key absent in both forms is kept as a plain
                    // StringValue.
                    findKeyOrOptionalKey(it.key, headerPatterns)?.let { readKey ->
                        headerPatterns.getValue(readKey).parse(it.value, resolver)
                    } ?: StringValue(it.value)
                }
                JSONObjectValue(parsedRecord)
            }
        }

        return MessageValue(payloadValue, headersValue)
    }

    /**
     * Parses to type.
     */
    fun parseToType(messageData: MessageData, resolver: Resolver): MessagePattern {
        // The returned pattern is derived from the data itself, with one type per part that has a
        // pattern, and absent parts stay null.
        val payloadPatternType = payloadPattern?.parseToType(messageData.payload, resolver)
        val headersPatternType = headersPattern?.parseToType(messageData.headers, resolver)
        return MessagePattern(payloadPatternType, headersPatternType)
    }

    private fun <T> findKey(key: String, map: Map<String, T>): String? {
        return if (map.containsKey(key)) key else null
    }

    /**
     * Returns the key as is, or its optional form ("key?"), if present in the map.
     */
    private fun findKeyOrOptionalKey(key: String, map: Map<String, Pattern>): String? {
        return findKey(key, map) ?: findKey("$key?", map)
    }
}
