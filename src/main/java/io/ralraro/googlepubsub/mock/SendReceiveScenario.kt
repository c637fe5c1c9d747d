/*
 * Turns an externalised example JSON file into a send/receive scenario. The file is decoded into
 * one publish message and a list of subscribe messages, and each message is validated. The
 * validated example is then built into a SendReceiveScenario, which produces one contract test. If
 * decoding fails, a FailureScenario named after the file is returned instead of an exception being
 * thrown; validation failures throw ContractException. The overload that takes operation patterns
 * also checks that every reply carries the same correlation id as the request.
 */
package io.ralraro.googlepubsub.mock

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.googlepubsub.mock.model.GooglePubSubMessage
import io.ralraro.googlepubsub.mock.model.MessageData
import io.ralraro.googlepubsub.mock.patterns.ChannelPattern
import io.ralraro.googlepubsub.mock.spec.AsyncAction
import io.ralraro.googlepubsub.mock.spec.AsyncOperationPattern
import io.ralraro.googlepubsub.mock.spec.checkIfValidPayload
import io.ralraro.googlepubsub.mock.spec.correlationIdFrom
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

data class SendReceiveScenario(
    val exampleName: String,
    val sendMessage: GooglePubSubMessage,
    val receiveMessages: List<GooglePubSubMessage>
) : AsyncScenario() {

    /**
     * Receive topics come first and the send topic is appended last; duplicate topics are kept,
     * not merged.
     */
    override fun topics(): List<String> = receiveMessages.map { it.topic } + sendMessage.topic

    /**
     * Always exactly one test, which carries the send message together with all receive messages.
     */
    override fun generateTests(): List<AsyncContractTest> {
        return listOf(SendReceiveContractTest(exampleName, sendMessage, receiveMessages))
    }

    companion object {
        /**
         * Validates against channelPatterns keyed by topic: the publish part uses the "publish"
         * operation pattern and each subscribe part uses "subscribe". A null example name becomes
         * "" for error text, but the built scenario falls back to the file name without extension.
         */
        fun from(file: File, channelPatterns: Map<String, ChannelPattern> = emptyMap(), resolver: Resolver): AsyncScenario {
            val fileContent = file.readText()
            val failureScenario = FailureScenario(file.nameWithoutExtension)

            // Malformed or incomplete JSON returns early with no logging, so nothing is validated.
            val externalisedExample = try {
                Json.decodeFromString(RequestReplyExternalisedExample.serializer(), fileContent)
            } catch (e: Exception) {
                return failureScenario
            }

            val publishChannel = externalisedExample.publish.topic
            // The payload is re-encoded to JSON text for validation, so a string payload still has
            // its quotes here, unlike in buildScenario.
            val publishPayload = Json.encodeToString(JsonElement.serializer(), externalisedExample.publish.payload)
            val exampleName = externalisedExample.name ?: ""
            internalValidate(channelPatterns, exampleName, publishChannel, publishPayload, resolver, "publish")

            externalisedExample.subscribe.forEach {
                val subscribeChannel = it.topic
                val subscribePayload = Json.encodeToString(JsonElement.serializer(), it.payload)
                internalValidate(channelPatterns, externalisedExample.name ?: "", subscribeChannel, subscribePayload, resolver, "subscribe")
            }

            return buildScenario(externalisedExample, externalisedExample.name ?: file.nameWithoutExtension)
        }

        private fun internalValidate(
            channelPatterns: Map<String, ChannelPattern>,
            exampleName: String,
            channel: String,
            payload: String,
            resolver: Resolver,
            action: String
        ) {
            // For example, name "order" on channel "orders" gives "example with name: order for
            // topic: orders", while a blank name gives "example for topic: orders".
            val patternText = exampleName.let { if (it.isNotBlank()) "example with name: $it" else "example" } + " for topic: $channel"
            // Throws if the channel is absent, if it has no operation under the action key, or if
            // that operation has no message pattern.
            val messagePattern =
                channelPatterns[channel]?.operationPatterns?.get(action)?.messagePattern ?: throw ContractException("No pattern found for $patternText")

            val message = MessageData(payload)
            // Parse errors of any kind are wrapped in ContractException. A parsed value is then
            // matched, and only a Result.Failure throws; its report is prefixed with the channel
            // as breadcrumb.
            try {
                messagePattern.parse(message, resolver)
            } catch (throwable: Throwable) {
                throw ContractException("Error while loading the $patternText:${newLine} Some error occurred while parsing the $patternText: ${throwable.message}")
            }.let { value ->
                messagePattern.matches(value, resolver).breadCrumb(channel).takeIf { it is Result.Failure }?.let {
                    throw ContractException("Error while loading the $patternText:${newLine} The $patternText is invalid: $newLine${it.reportString()}$newLine")
                }
            }
        }

        /**
         * A string primitive loses its outer quotes but keeps JSON escapes, so the string a"b
         * becomes a\"b. Numbers, booleans, null, objects and arrays stay as encoded JSON text.
         */
        private fun jsonElementToString(payload: JsonElement): String {
            return when (payload) {
                is JsonPrimitive -> if (payload.isString) {
                    Json.encodeToString(JsonPrimitive.serializer(), payload).removeSurrounding("\"")
                } else {
                    Json.encodeToString(JsonElement.serializer(), payload)
                }
                else -> Json.encodeToString(JsonElement.serializer(), payload)
            }
        }

        /**
         * Only the publish payload goes through jsonElementToString; subscribe payloads stay fully
         * JSON-encoded, so a string reply keeps its quotes.
         */
        private fun buildScenario(
            externalisedExample: RequestReplyExternalisedExample,
            exampleName: String
        ): SendReceiveScenario =
            SendReceiveScenario(
                exampleName,
                GooglePubSubMessage(
                    externalisedExample.publish.topic,
                    jsonElementToString(externalisedExample.publish.payload),
                    externalisedExample.publish.headersAsJsonString()
                ),
                externalisedExample.subscribe.map {
                    GooglePubSubMessage(
                        it.topic,
                        Json.encodeToString(JsonElement.serializer(), it.payload),
                        it.headersAsJsonString()
                    )
                }
            )

        /**
         * Logs the decode error with the exception message before returning the FailureScenario.
         * Publish data is validated as AsyncAction.RECEIVE and each subscribe message as
         * AsyncAction.SEND, always before the correlation check.
         */
        fun from(file: File, exampleName: String, operationPatterns: List<AsyncOperationPattern>, resolver: Resolver): AsyncScenario {
            val fileContent = file.readText()
            val errorMessage = "The external example ${file.name} is not in the correct format. Please see if there are any missing or incorrect keys."
            val failureScenario = FailureScenario(file.nameWithoutExtension)
            logger.log("Loading expectation from ${file.name}")
            val externalisedExample = try {
                Json.decodeFromString(RequestReplyExternalisedExample.serializer(), fileContent)
            } catch (e: Exception) {
                logger.log(errorMessage + newLine + e.message)
                return failureScenario
            }

            val publishChannel = externalisedExample.publish.topic
            val publishPayload = Json.encodeToString(JsonElement.serializer(), externalisedExample.publish.payload)
            val publishHeaders = externalisedExample.publish.headersAsJsonString()
            checkIfValidPayload(operationPatterns, publishChannel, publishPayload, publishHeaders, AsyncAction.RECEIVE, resolver, file.name)

            externalisedExample.subscribe.forEach {
                val subscribeChannel = it.topic
                val subscribePayload = Json.encodeToString(JsonElement.serializer(), it.payload)
                val subscribeHeaders = it.headersAsJsonString()
                checkIfValidPayload(operationPatterns, subscribeChannel, subscribePayload, subscribeHeaders, AsyncAction.SEND, resolver, file.name)
            }

            // The correlation id of every reply must match the one sent with the request
            val operation = operationPatterns.first { it.channel == publishChannel && it.action == AsyncAction.RECEIVE }
            // The lookup above uses first, which throws NoSuchElementException when no RECEIVE
            // operation exists for the publish channel.
            val correlationIdForPublish = correlationIdFrom(externalisedExample.publish.headers, operation.correlationIdLocation)
            externalisedExample.subscribe.forEach {
                val subscribeChannel = it.topic
                // A subscribe topic that is no operation's replyChannel is skipped, so its
                // correlation id is never compared. Otherwise the first operation with that
                // replyChannel is used, whatever its action.
                val subscribeOperation = operationPatterns.firstOrNull { it.replyChannel == subscribeChannel } ?: return@forEach

                val correlationIdFromSubscribe = correlationIdFrom(it.headers, subscribeOperation.replyCorrelationIdLocation)

                // For example, a request id "abc" and a reply id "abd" log an error and throw,
                // which stops building the scenario.
                if (correlationIdForPublish != correlationIdFromSubscribe) {
                    val message =
                        "Correlation id mismatch between request and response in the example '${file.name}'. Request contains '$correlationIdForPublish' whereas Response contains '$correlationIdFromSubscribe' as the correlation id."
                    logger.log("Error: $message")
                    throw ContractException(message)
                }
            }

            // The scenario name falls back to the file name without extension when the example has
            // no name.
            return buildScenario(externalisedExample, externalisedExample.name ?: file.nameWithoutExtension)
        }
    }
}
