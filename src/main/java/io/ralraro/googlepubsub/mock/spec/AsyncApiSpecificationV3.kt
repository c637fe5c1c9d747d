package io.ralraro.googlepubsub.mock.spec

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.googlepubsub.mock.newLine
import io.ralraro.googlepubsub.mock.model.MessageData
import io.ralraro.googlepubsub.mock.patterns.MessagePattern
import kotlinx.serialization.json.JsonPrimitive

internal fun consoleLogWithTag(message: String) = logger.log("[Ralraro] $message")

fun List<AsyncOperationPattern>.messagePatternFor(
    channel: String,
    action: AsyncAction
): MessagePattern? {
    // operation on this channel with the same action
    this.firstOrNull { it.channel == channel && it.action == action }?.messagePattern?.let { return it }

    // reply message, which is only looked up for a send
    return this
        .firstOrNull { it.replyChannel == channel && action == AsyncAction.SEND }
        ?.replyMessagePattern
}

fun <T> correlationIdFrom(
    map: Map<String, T>,
    sequence: String,
): String {
    // With no "$message.header#" in the sequence there is no header to read, so the result is "".
    if (!sequence.contains("\$message.header#")) return ""
    // The key is the text after the last "/", e.g. "$message.header#/correlationId" gives
    // "correlationId".
    val last = sequence
        .split("/")
        .last()
    // String JSON primitives give their unquoted content; other values use toString. A missing key
    // gives "".
    return map
        .mapValues { (_, value) ->
            if(value is JsonPrimitive && value.isString) value.content else value.toString()
        }[last] ?: ""
}
fun List<AsyncOperationPattern>.checkIfValidPayload(
    channel: String,
    payload: String,
    headers: Map<String, String>,
    action: AsyncAction,
    resolver: Resolver,
    exampleName: String
) {
    val messagePattern = messagePatternFor(channel, action)
        ?: throw ContractException(
            "The provided example '$exampleName''s $action action data is invalid and does not conform to the spec since no corresponding pattern found."
        )
    // Headers go in as a JSON string; an empty map becomes "{}".
    val messageJson = ObjectMapper().writeValueAsString(headers)
    val result = messagePattern.matches(
        messagePattern.parse(MessageData(payload, messageJson), resolver), resolver
    )
    if (result is Result.Failure) {
        val failureResults = result.reportString()
        val errorMessage = "The provided example '$exampleName''s $action action data is invalid.$newLine" +
                "Reason: $failureResults"
        // Logged before throwing so the reason also reaches the console.
        logger.log(errorMessage)
        throw ContractException(errorMessage)
    }
}
