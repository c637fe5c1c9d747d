/*
 * Turns a parsed AsyncAPI 3.0 document into an AsyncFeatureV3. Channels and operations are
 * extracted, their message refs are checked against each other, and they become operation patterns
 * with request, reply and correlation-id data, expanded over any channel parameter values. Schemas
 * become patterns through schemaToPattern, which tries message refs, deferred "(Name)" refs,
 * oneOf, allOf and plain types in turn; components/schemas are registered in the Resolver under
 * those parenthesised names. Inline examples that share a name are paired into validated
 * request/reply scenarios, and scenarios from JSON example files are appended. Top-level helpers
 * find a pattern by channel and action, read correlation ids and validate example data.
 */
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
import com.asyncapi.schemas.asyncapi.AsyncAPISchema
import com.asyncapi.schemas.asyncapi.Reference
import com.asyncapi.v3._0_0.model.AsyncAPI
import com.asyncapi.v3._0_0.model.channel.Channel
import com.asyncapi.v3._0_0.model.channel.message.CorrelationId
import com.asyncapi.v3._0_0.model.channel.message.Message
import com.asyncapi.v3._0_0.model.component.Components
import com.asyncapi.v3._0_0.model.operation.Operation
import com.asyncapi.v3._0_0.model.operation.reply.OperationReply
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.EmptyStringPattern
import io.ralraro.core.pattern.EnumPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.toJSONObjectPattern
import io.ralraro.core.utilities.readEnvVarOrProperty
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.googlepubsub.mock.AsyncFeatureV3
import io.ralraro.googlepubsub.mock.AsyncScenario
import io.ralraro.googlepubsub.mock.MessageExample
import io.ralraro.googlepubsub.mock.SendReceiveScenario
import io.ralraro.googlepubsub.mock.model.GooglePubSubMessage
import io.ralraro.googlepubsub.mock.model.OperationType
import java.io.File

/**
 * Logs through the shared logger with a "[Ralraro]" prefix.
 */
internal fun consoleLogWithTag(message: String) = logger.log("[Ralraro] $message")

/**
 * Patterns are searched in list order, so the first match wins. A null result means no operation
 * fits, and checkIfValidPayload turns that into a ContractException.
 */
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

/**
 * A location such as "$message.header#/correlationId" selects the header named by its last
 * segment, here "correlationId". A location without "$message.header#", such as the "" that
 * getCorrelationIdLocation returns, gives "", and so does a missing header. A JSON string
 * primitive yields its content without quotes, and any other value yields toString. Because two ""
 * results compare equal, examples without correlation ids pass the check in
 * validateInlineExamples.
 */
fun <T> correlationIdFrom(
    map: Map<String, T>,
    sequence: String,
): String {
    if (!sequence.contains("\$message.header#")) return ""
    val last = sequence
        .split("/")
        .last()
    return map
        .mapValues { (_, value) ->
            if(value is JsonPrimitive && value.isString) value.content else value.toString()
        }[last] ?: ""
}
/**
 * The headers are written as a JSON object string and packed with the payload into MessageData.
 * The pattern parses that data with the resolver before matching, so deferred "(Name)" refs
 * resolve against the feature's schema patterns. A missing pattern and a failed match both throw
 * ContractException, and only the match failure is logged first.
 */
fun checkIfValidPayload(
    operationPatterns: List<AsyncOperationPattern>,
    channel: String,
    payload: String,
    headers: Map<String, String>,
    action: AsyncAction,
    resolver: Resolver,
    exampleName: String
) {
    val messagePattern = operationPatterns.messagePatternFor(channel, action)
        ?: throw ContractException(
            "The provided example '$exampleName''s $action action data is invalid and does not conform to the spec since no corresponding pattern found."
        )
    val messageJson = ObjectMapper().writeValueAsString(headers)
    val result = messagePattern.matches(
        messagePattern.parse(MessageData(payload, messageJson), resolver), resolver
    )
    if (result is Result.Failure) {
        val failureResults = result.reportString()
        val errorMessage = "The provided example '$exampleName''s $action action data is invalid.$newLine" +
                "Reason: $failureResults"
        logger.log(errorMessage)
        throw ContractException(errorMessage)
    }
}

/**
 * Each map in parameters pairs placeholder names with values. Those values are substituted into
 * "{name}" segments of channel addresses, topics, relay headers and payloads when patterns and
 * scenarios are built.
 */
class AsyncApiSpecificationV3(
    private val api: AsyncAPI,
    private val specPath: String,
    private val parameters: List<Map<String, String>> = emptyList(),
) {
    companion object {
        /**
         * A file read error propagates unchanged; only parsing failures are turned into
         * ContractException.
         */
        fun from(specPath: String, name: String = "", parameters: List<Map<String, String>> = emptyList()): AsyncApiSpecificationV3 {
            val content = File(specPath).readText()
            return AsyncApiSpecificationV3(parseSpec(content), specPath, parameters)
        }

        /**
         * Builds the spec with no spec path and no parameters.
         */
        fun fromContent(content: String, name: String = ""): AsyncApiSpecificationV3 {
            return AsyncApiSpecificationV3(parseSpec(content), "")
        }

        /**
         * Loads the provided string content as an AsyncAPI spec.
         * Throws ContractException on failure.
         */
        private fun parseSpec(content: String): AsyncAPI {
            // Any exception, such as a YAML syntax error, is replaced by a ContractException with
            // no cause attached. The NON_NULL setting affects only writing, not this read.
            try {
                val objectMapper = ObjectMapper(YAMLFactory())
                    .setSerializationInclusion(JsonInclude.Include.NON_NULL)

                return objectMapper.readValue(
                    massageSpecIntoParseableForm(content),
                    AsyncAPI::class.java
                )
            } catch (e: Exception) {
                throw ContractException("Ignoring provided spec as it is not an async api spec")
            }
        }
    }


    /**
     * The order matters. Schema patterns and the resolver come first, because example validation
     * needs them. Channels come before operations, because operations look channels up. Validation
     * runs before pattern building.
     */
    fun toFeature(): AsyncFeatureV3 {
        val schemaPatterns = buildSchemaPatterns(api.components, emptySet())
        val resolver = createResolver(schemaPatterns)

        val channels = extractChannels()
        val operations = extractOperations(channels)

        // This check must precede buildOperationPatterns: findMessageRef calls first(), which
        // throws outside that method's try on a message name this check would reject.
        validateMessageRefs(operations, channels)
        val patterns = applyParametersToPatterns(buildOperationPatterns(operations, channels), parameters)
        val scenarios = createScenarios(patterns, resolver)

        return AsyncFeatureV3(scenarios, resolver, patterns)
    }

    /**
     * With no parameter maps, the patterns are returned unchanged.
     */
    private fun applyParametersToPatterns(
        patterns: List<AsyncOperationPattern>,
        parameters: List<Map<String, String>>,
    ): List<AsyncOperationPattern> {
        if (parameters.isEmpty()) return patterns

        // Each (map, pattern, key) triple yields one copy that substitutes only that key;
        // cleanChannelAddress strips any other placeholder. For example, two single-key maps over
        // three patterns give six patterns, and the unsubstituted originals are not kept.
        return parameters.flatMap { param ->
            patterns.flatMap { pattern ->
                param.map { (key, value) ->
                    pattern.copy(
                        channel = cleanChannelAddress(pattern.channel.replace("{$key}", value)),
                        replyChannel = cleanChannelAddress(pattern.replyChannel.replace("{$key}", value)),
                        messageExamples = pattern.messageExamples
                    )
                }
            }
        }
    }

    private fun cleanChannelAddress(address: String): String {
        // Strips leftover "{param}" placeholders, collapses runs of dots and trims edge dots. For
        // example, "orders.{region}.created" with no value becomes "orders..created" and then
        // "orders.created".
        return address.replace(Regex("\\{[^}]*}"), "").replace(Regex("\\.{2,}"), ".").replace(Regex("^\\.|\\.$"), "")
    }

    /**
     * Expands scenarios the same way as patterns, and also rewrites the "Reply-Channel" header of
     * the sent message and the "Request-Channel" header of each reply. An empty value removes
     * "{key}." from payloads, matching the dot collapsing done on addresses: "{region}.orders"
     * becomes "orders". A non-empty value is inserted literally and added to the example name as "
     * | parameter: value".
     */
    private fun applyParametersToScenarios(
        scenarios: List<SendReceiveScenario>,
        parameters: List<Map<String, String>>,
    ): List<SendReceiveScenario> {
        if (parameters.isEmpty()) return scenarios

        return parameters.flatMap { param ->
            scenarios.flatMap { scenario ->
                param.map { (key, value) ->
                    val send = scenario.sendMessage.copy(
                        topic = cleanChannelAddress(scenario.sendMessage.topic.replace("{$key}", value)),
                        headers = scenario.sendMessage.headers.run {
                            val replyChannelName = this["Reply-Channel"]
                            if (replyChannelName != null)
                                this + ("Reply-Channel" to cleanChannelAddress(replyChannelName.replace("{$key}", value)))
                            else this
                        },
                        payload = if (value.isEmpty()) {
                            scenario.sendMessage.payload.replace("{$key}.", "")
                        } else {
                            scenario.sendMessage.payload.replace("{$key}", value)
                        }
                    )

                    val receives = scenario.receiveMessages.map { msg ->
                        msg.copy(
                            topic = cleanChannelAddress(msg.topic.replace("{$key}", value)),
                            headers = msg.headers.run {
                                val requestChannelName = this["Request-Channel"]
                                if (requestChannelName != null) this + ("Request-Channel" to cleanChannelAddress(requestChannelName.replace("{$key}", value)))
                                else this
                            },
                            payload = if (value.isEmpty()) {
                                msg.payload.replace("{$key}.", "")
                            } else {
                                msg.payload.replace("{$key}", value)
                            }
                        )
                    }

                    scenario.copy(
                        exampleName = if (value.isEmpty()) scenario.exampleName else "${scenario.exampleName} | parameter: $value",
                        sendMessage = send,
                        receiveMessages = receives
                    )
                }
            }
        }
    }

    /**
     * Inline examples are grouped one operation pattern at a time. A spec scenario can therefore
     * only form from one pattern's own message examples and reply examples that share a name. Each
     * JSON example file becomes one scenario, parsed with the spec file's base name, the final
     * patterns and the resolver.
     */
    private fun createScenarios(patterns: List<AsyncOperationPattern>, resolver: Resolver): List<AsyncScenario> {
        val fromExampleFiles = filesWithExternalisedExamples().map { file ->
            SendReceiveScenario.from(file, File(specPath).nameWithoutExtension, patterns, resolver)
        }

        val fromSpec = patterns.flatMap { pattern ->
            val msgWithOpExamples =
                pattern.messageExamples.map {
                    AsyncExample(
                        it.name ?: "",
                        pattern.channel,
                        pattern.action.toString(),
                        it.payload,
                        it.headers
                    )
                }.plus(pattern.replyMessageExamples.map {
                    AsyncExample(
                        it.name ?: "",
                        pattern.replyChannel,
                        AsyncAction.SEND.toString(), // Reply Message is always send
                        it.payload,
                        it.headers
                    )
                })

            groupExamplesIntoScenarios(msgWithOpExamples, patterns, resolver)
        }

        // Parameters are expanded before the file scenarios are appended, so scenarios from
        // example files are not multiplied.
        val scenarios = applyParametersToScenarios(fromSpec, parameters)

        // Spec scenarios come before file scenarios, and when both are empty the result is an
        // empty list.
        return when {
            scenarios.isNotEmpty() -> scenarios + fromExampleFiles
            fromExampleFiles.isNotEmpty() -> fromExampleFiles
            else -> emptyList()
        }
    }
    /**
     * Setting LOAD_INLINE_EXAMPLES to "false" turns off inline scenarios but leaves file scenarios
     * in place. Within each name group, the first receive-tagged example becomes the scenario's
     * sendMessage, and every send-tagged example becomes one of its receiveMessages. A group
     * missing either side is dropped. Examples without a name all share the name "" and are
     * grouped together.
     */
    private fun groupExamplesIntoScenarios(
        messageExamples: List<AsyncExample>,
        patterns: List<AsyncOperationPattern>,
        resolver: Resolver
    ): List<SendReceiveScenario> {
        if (readEnvVarOrProperty("LOAD_INLINE_EXAMPLES", "LOAD_INLINE_EXAMPLES") == "false") {
            return emptyList()
        }

        return messageExamples
            .groupBy { it.name }
            .values
            .mapNotNull { examples ->
                val receiveExample = examples.find { it.operation == OperationType.RECEIVE.toString() }
                val sendExamples= examples.filter { it.operation == OperationType.SEND.toString() }

                // Each kept group is validated before its scenario is built, so one invalid inline
                // example stops feature loading with a ContractException.
                if (receiveExample != null && sendExamples.isNotEmpty()) {
                    validateInlineExamples(patterns, receiveExample, sendExamples, resolver)
                    SendReceiveScenario(
                        exampleName = receiveExample.name,
                        sendMessage = GooglePubSubMessage(
                            topic = receiveExample.channelName,
                            payload = receiveExample.payload,
                            headers = receiveExample.headers
                        ),
                        receiveMessages = sendExamples
                            .map {
                                GooglePubSubMessage(
                                    topic = it.channelName,
                                    payload = it.payload,
                                    headers = it.headers
                                )
                            }
                    )
                } else {
                    null
                }
            }
    }
    /**
     * Each example is checked against its pattern: the request as RECEIVE and the replies as SEND.
     * After that, correlation ids are compared.
     */
    private fun validateInlineExamples(patterns: List<AsyncOperationPattern>, receiveExample: AsyncExample, sendExamples: List<AsyncExample>, resolver: Resolver) {
        logger.log("Loading expectation from inline example '${receiveExample.name}'..")
        checkIfValidPayload(patterns, receiveExample.channelName, receiveExample.payload, receiveExample.headers, AsyncAction.RECEIVE, resolver, receiveExample.name)

        sendExamples.forEach {
            logger.log("Loading expectation from inline example '${it.name}'..")
            checkIfValidPayload(patterns, it.channelName, it.payload, it.headers, AsyncAction.SEND, resolver, it.name)
        }

        // first() cannot miss here. The RECEIVE check above succeeds only through an operation on
        // this channel with the RECEIVE action, because messagePatternFor never falls back to
        // reply patterns for RECEIVE.
        val requestPattern = patterns.first { it.channel == receiveExample.channelName && it.action == AsyncAction.RECEIVE }
        val requestCorrelationIdLocation = requestPattern.correlationIdLocation
        val requestCorrelationIdValue = correlationIdFrom(receiveExample.headers, requestCorrelationIdLocation)

        // A reply on a channel that no pattern lists as its replyChannel skips the check.
        // Otherwise the reply's correlation id, read from that pattern's reply location, must
        // equal the request's. For example, request "42" and reply "43" throw a ContractException
        // naming the reply example.
        sendExamples.forEach {
            val requestPattern = patterns.firstOrNull { pattern -> pattern.replyChannel == it.channelName }
            if(requestPattern != null) {
                val responseCorrelationIdLocation = requestPattern.replyCorrelationIdLocation
                val responseCorrelationIdValue = correlationIdFrom(it.headers, responseCorrelationIdLocation)

                if (requestCorrelationIdValue != responseCorrelationIdValue) {
                    val message = "${newLine}Correlation id mismatch between request and response in the example '${it.name}'." +
                            " Request contains '$requestCorrelationIdValue' whereas Response contains '$responseCorrelationIdValue' as the correlation id."
                    logger.log("Error: $message")
                    throw ContractException(message)
                }
            }
        }
    }

    /**
     * Channel refs are matched by their last segment against channel keys, so
     * "#/channels/orderCreated" finds the channel keyed orderCreated. When no reply channel is
     * given, the reply channel is the request channel. One AsyncOperation is produced for each
     * message, carrying channel addresses rather than keys. "send" in any letter case maps to
     * SEND, and every other action maps to RECEIVE. A reply ref falls back to the request's own
     * ref when mapReplyMessageRefs has no entry for it.
     */
    private fun extractOperations(channels: List<AsyncChannel>): List<AsyncOperation> {
        val operations = api.operations ?: return emptyList()
        // Each operation value is cast directly to Operation, so every entry must be an inline
        // operation object.
        return operations.mapValues { it.value as Operation }.flatMap { (id, operation) ->
            val operationChannelRef = operation.channel
            val operationReplyChannelRef = (operation.reply as? OperationReply)?.channel

            val requestChannel: AsyncChannel? = channels.firstOrNull { it.keyName == extractRefName(operationChannelRef) }
            val replyChannel: AsyncChannel? = if(operationReplyChannelRef != null) channels.firstOrNull { it.keyName == extractRefName(operationReplyChannelRef) } else channels.firstOrNull { it.keyName == extractRefName(operationChannelRef) }

            if(requestChannel == null || replyChannel == null) throw ContractException("No associated channel found for the reference $operationChannelRef in operation '$id'")

            val refMap = mapReplyMessageRefs(operation)

            operation.messages?.map {
                AsyncOperation(
                    operationName = id,
                    channel = requestChannel.name,
                    replyChannel = replyChannel.name,
                    messageRef = it.ref,
                    replyMessageRef = refMap[it.ref] ?: it.ref,
                    action = if (operation.action.name.equals("send", ignoreCase = true)) AsyncAction.SEND else AsyncAction.RECEIVE
                )
            } ?: emptyList()
        }
    }

    /**
     * A channel's name is its address, or its key when it has no address. Every channel message
     * must be a Reference, and its ref is stored under the message key.
     */
    private fun extractChannels(): List<AsyncChannel> {
        val channels = api.channels ?: return emptyList()
        return channels.mapValues { it.value as Channel }.map { (channelName, channel) ->
            AsyncChannel(
                name = channel.address ?: channelName,
                messages = channel.messages
                    ?.mapValues { (it.value as Reference).ref }
                    ?.map { (key, msgRef) -> AsyncChannel.AsyncMessage(key, msgRef) }
                    ?: emptyList(),
                keyName = channelName
            )
        }
    }

    /**
     * Request messages are paired with reply messages by position, and the last reply message
     * covers any extra request messages. For example, messages [A, B] with reply [R] give A→R and
     * B→R. When there are no reply messages, the map is empty.
     */
    private fun mapReplyMessageRefs(operation: Operation): Map<String, String> {
        val operationMessages = operation.messages ?: emptyList()
        val replyMessages = (operation.reply as? OperationReply)?.messages ?: emptyList()

        return operationMessages.mapIndexedNotNull { idx, msg ->
            val replyRef = replyMessages.getOrNull(idx)?.ref
                ?: replyMessages.lastOrNull()?.ref
                ?: return@mapIndexedNotNull null
            msg.ref to replyRef
        }.toMap()
    }


    /**
     * A message ref must have exactly the form "#/channels/<key>/messages/<name>", with the key
     * taken from the first channel whose address matches. For example, a channel keyed orders with
     * a message created accepts "#/channels/orders/messages/created". Any other form, including a
     * direct components ref, is rejected.
     */
    private fun validateMessageRefs(operations: List<AsyncOperation>, channels: List<AsyncChannel>) {
        operations.forEach { operation ->
            val requestMessageRef = operation.messageRef
            val responseMessageRef = operation.replyMessageRef

            val requestChannelKey = getMessageRefs(channels, operation.channel)
            val responseChannelKey = getMessageRefs(channels, operation.replyChannel)

            if(!requestChannelKey.contains(requestMessageRef)) throw ContractException("Invalid message ref '$requestMessageRef' used in operation ${operation.operationName}")
            if(!responseChannelKey.contains(responseMessageRef)) throw ContractException("Invalid message ref '$responseMessageRef' used in operation ${operation.operationName}")
        }
    }

    /**
     * Throws ContractException when no channel has the given address.
     */
    private fun getMessageRefs(channels: List<AsyncChannel>, channelName: String): Set<String> {
        val channel = channels.firstOrNull { it.name == channelName } ?: throw ContractException("No key found for channel with address '$channelName'")
        val keyName = channel.keyName ?: throw ContractException("No key found for channel with address '$channelName'")
        return channel.messages?.map { "#/channels/$keyName/messages/${it.name}" }?.toSet() ?: throw ContractException("Error while forming the channel message reference for $channelName")
    }

    private fun extractRefName(ref: Reference): String {
        return lastPathSegment(ref.ref)
    }

    /**
     * For example, "#/components/schemas/Order" gives "Order", and a string with no "/" is
     * returned unchanged.
     */
    private fun lastPathSegment(ref: String): String {
        return ref.split("/").last()
    }

    private fun buildOperationPatterns(
        operations: List<AsyncOperation>,
        channels: List<AsyncChannel>
    ): List<AsyncOperationPattern> {
        // An exception inside the try, such as a channel message that names no component message,
        // drops only that operation and does not fail the feature. Failures in findMessageRef
        // above the try still propagate.
        return operations.mapNotNull { operation ->
            val messageRef = findMessageRef(channels, operation.messageRef, operation.channel)
            val replyMessageRef = findMessageRef(channels, operation.replyMessageRef, operation.replyChannel)

            try {
                val messagePattern = buildMessagePattern(messageRef)
                val replyMessagePattern = buildMessagePattern(replyMessageRef)

                val correlationIdLocation = getCorrelationIdLocation(messageRef)
                val replyCorrelationIdLocation = getCorrelationIdLocation(replyMessageRef)

                val messageExamples = extractMessageExamples(messageRef, messagePattern, operation.channel, operation.action.toString())
                // Reply examples are always tagged SEND, while request examples carry the
                // operation's own action label.
                val replyMessageExamples = extractMessageExamples(replyMessageRef, replyMessagePattern, operation.replyChannel, AsyncAction.SEND.toString())

                AsyncOperationPattern(
                    operationName = operation.operationName,
                    channel = operation.channel,
                    action = operation.action,
                    replyChannel = operation.replyChannel,
                    messagePattern = messagePattern,
                    replyMessagePattern = replyMessagePattern,
                    messageExamples = messageExamples,
                    replyMessageExamples = replyMessageExamples,
                    correlationIdLocation = correlationIdLocation,
                    replyCorrelationIdLocation = replyCorrelationIdLocation
                )
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Searches every channel that has this address for a message whose key equals the ref's last
     * segment, and returns that channel message's own ref. first() throws NoSuchElementException
     * when nothing matches.
     */
    private fun findMessageRef(channels: List<AsyncChannel>, messageRef: String, channel: String): String {
        return channels
            .filter { it.name == channel }
            .flatMap { it.messages }
            .first { it.name == lastPathSegment(messageRef) }
            .ref
    }

    /**
     * The last segment of the channel message ref must name an entry in components/messages. The
     * payload may be an inline schema or a Reference, and a missing payload or missing headers
     * leaves that part null.
     */
    private fun buildMessagePattern(messageRef: String): MessagePattern {
        val message = getComponentMessage(lastPathSegment(messageRef))
        val payloadPattern = message.payload?.let {
            when (it) {
                is AsyncAPISchema -> schemaToPattern(it, emptySet())
                else -> referenceToPattern(it as Reference, emptySet())
            }
        }

        val headersPattern = message.headers?.let { headerToPattern(it) }

        return MessagePattern(payloadPattern = payloadPattern, headersPattern = headersPattern)
    }

    /**
     * Only a correlationId given as a Reference is followed, by its last segment, into
     * components/correlationIds. An inline, missing or unresolvable correlation id gives "", which
     * correlationIdFrom treats as having no header.
     */
    private fun getCorrelationIdLocation(messageRef: String): String {
        val message = getComponentMessage(lastPathSegment(messageRef))
        val correlationIdRef = message.correlationId

        val correlationIdName = (correlationIdRef as? Reference)?.ref ?: return ""
        val allCorrelationIds = api.components?.correlationIds

        val correlationId = allCorrelationIds?.get(
            lastPathSegment(correlationIdName)
        ) as? CorrelationId

        return correlationId?.location ?: ""
    }

    /**
     * The cast throws when the name is absent. Every caller runs inside the try of
     * buildOperationPatterns, so that operation is dropped.
     */
    private fun getComponentMessage(name: String): Message {
        return api.components?.messages?.get(name) as Message
    }

    /**
     * A missing payload becomes "{}". Maps and lists are written as JSON, and any other value uses
     * toString, so a string payload stays unquoted and the number 5 becomes "5". Header values
     * that are not strings are JSON-encoded, and a missing example name becomes "".
     */
    private fun extractMessageExamples(messageRef: String, messagePattern: MessagePattern, channelName: String, operation: String): List<MessageExample> {
        val message = getComponentMessage(lastPathSegment(messageRef))

        return message.examples?.let { msgExamples ->
            msgExamples.map {
                val payload = it.payload ?: "{}"

                val headers = it.headers?.mapValues { entry ->
                        (entry.value as? String) ?: ObjectMapper().writeValueAsString(entry.value)
                    } ?: emptyMap()

                if (payload is Map<*, *> || payload is List<*>) {
                    MessageExample(
                        name = it.name ?: "",
                        payload = ObjectMapper().writeValueAsString(payload),
                        headers = headers,
                        pattern= messagePattern,
                        topic= channelName,
                        operation = operation
                    )
                } else {
                    MessageExample(
                        name = it.name ?: "",
                        payload = payload.toString(),
                        headers = headers,
                        pattern= messagePattern,
                        topic= channelName,
                        operation = operation
                    )
                }
            }
        } ?: emptyList()
    }

    /**
     * Keys are wrapped in parentheses, so "Order" becomes "(Order)", the same form deferredPattern
     * emits; this lets the resolver satisfy deferred refs. A schema entry that is itself a
     * Reference is resolved to its target first. Conversion errors are printed and rethrown as
     * ContractException with the cause kept. Having no components gives an empty map.
     */
    internal fun buildSchemaPatterns(
        components: Components?, visited: Set<AsyncAPISchema>): Map<String, Pattern> {
        return components?.schemas?.mapValues { (name, schema) ->
            val asSchema = if(schema is Reference) resolveSchemaRef(schema.ref) else schema as AsyncAPISchema
            try {
                schemaToPattern(asSchema, visited)
            } catch (e: Throwable) {
                e.printStackTrace()
                throw ContractException(
                    "Error parsing schema $schema",
                    exceptionCause = e
                )
            }
        }?.mapKeys { "(${it.key})" } ?: emptyMap()
    }

    /**
     * Only the JVM system property EXTENDED_SCHEMA set exactly to "true" makes the resolver ignore
     * unexpected keys; any other value, or none, gives the default resolver.
     */
    private fun createResolver(patterns: Map<String, Pattern>): Resolver {
        return System.getProperty(EXTENDED_SCHEMA)?.let {
            if (it == "true") Resolver(
                newPatterns = patterns
            ).withUnexpectedKeyCheck(IgnoreUnexpectedKeys)
            else Resolver(newPatterns = patterns)
        } ?: Resolver(newPatterns = patterns)
    }

    /**
     * The first non-null step wins. deferredPattern returns a pattern for any non-null ref, so
     * oneOf, allOf and type are used only for schemas without a ref. Message refs are inlined as
     * their payload, and every other ref stays deferred: "#/components/schemas/Order" becomes
     * DeferredPattern("(Order)").
     */
    internal fun schemaToPattern(
        schema: AsyncAPISchema,
        visited: Set<AsyncAPISchema>
    ): Pattern {
        return messageRefToPattern(schema.ref, visited)
            ?: deferredPattern(schema.ref)
            ?: oneOfToPattern(schema.oneOf, visited)
            ?: allOfToPattern(schema, visited)
            ?: typeToPattern(schema, visited)
    }

    /**
     * EmptyStringPattern is used only when the reference has no ref string.
     */
    internal fun referenceToPattern(reference: Reference, visited: Set<AsyncAPISchema>): Pattern {
        return messageRefToPattern(reference.ref, visited)
            ?: deferredPattern(reference.ref)
            ?: EmptyStringPattern
    }

    /**
     * A schema already in visited is not expanded again and falls through to typeToPattern.
     * Property maps are merged in order. Once a required key is present, later entries for it are
     * ignored. A required key replaces an earlier optional one, and a later optional entry
     * replaces an earlier optional one. For example, "id?" from the first part and "id" from the
     * second give a required "id".
     */
    private fun allOfToPattern(schema: AsyncAPISchema, visited: Set<AsyncAPISchema>): Pattern? {
        return schema.allOf?.takeIf { schema !in visited }?.run {
            flattenAllOf(schema)
                .map { buildPropertyPatterns(it, it.required ?: emptyList(), visited +schema+ it) }
                .fold(emptyMap<String, Pattern>()) { mergedPatterns, patterns ->
                    patterns.entries.fold(mergedPatterns) { acc, (originalKey, pattern) ->
                        val baseKey = originalKey.withoutOptionality()
                        when {
                            acc.containsKey(baseKey) -> acc
                            baseKey == originalKey -> acc.minus("$baseKey?").plus(originalKey to pattern)
                            else -> acc.plus(originalKey to pattern)
                        }
                    }
                }.run { toJSONObjectPattern(this) }
        }
    }

    /**
     * Referenced members are resolved and flattened recursively. For example, A allOf [$ref B],
     * where B is allOf [C, D], gives [C, D]. Inline members stay as single entries, and a schema
     * without allOf flattens to itself.
     */
    private fun flattenAllOf(schema: AsyncAPISchema): List<AsyncAPISchema> = schema.allOf?.flatMap { allOfItem ->
        allOfItem.ref?.let { flattenAllOf(resolveSchemaRef(it)) } ?: listOf(allOfItem)
    } ?: listOf(schema)

    /**
     * A type array such as ["string", "null"] sets schema.type to "string" in place, so the schema
     * stays single-typed for any later conversion. The result accepts either that pattern or null.
     * An array without "null", or with zero or several other types, returns null.
     */
    private fun nullableToPattern(schema: AsyncAPISchema, visited: Set<AsyncAPISchema>): Pattern? {
        val types = schema.type as? ArrayList<*> ?: return null
        if (types.contains("null")) {
            val typeWithoutNull = types.filter { it != "null" }
            if (typeWithoutNull.size != 1) return null
            schema.type = typeWithoutNull.single()
            val pattern = schemaToPattern(schema, visited)
            return AnyPattern(
                listOf(
                    pattern,
                    NullPattern
                )
            )
        }
        return null
    }

    /**
     * Both "integer" and "number" map to NumberPattern. A string enum becomes an EnumPattern of
     * each entry's toString, and a schema with no type accepts anything. Any other type value,
     * such as a type array, tries const first and then nullable handling; if both fail, it throws
     * ContractException.
     */
    private fun typeToPattern(schema: AsyncAPISchema, visited: Set<AsyncAPISchema>): Pattern = when (schema.type) {
        "string" -> schema.enumValue?.let { enumValue ->
            EnumPattern(enumValue.map { StringValue(it.toString()) })
        } ?: StringPattern()
        "integer" -> NumberPattern()
        "boolean" -> BooleanPattern()
        "number" -> NumberPattern()
        "object" -> objectToPattern(schema, visited)
        "array" -> arrayToPattern(schema, visited)
        "null" -> NullPattern
        null -> AnythingPattern
        else -> schema.constValue.toPattern()
            ?: nullableToPattern(schema, visited)
            ?: throw ContractException("No type was specified")
    }

    /**
     * A const of type String, Number or Boolean becomes an exact-value pattern; any other const,
     * or no const, gives null.
     */
    private fun Any?.toPattern(): Pattern? = when (this) {
        is String -> ExactValuePattern(StringValue(this))
        is Number -> ExactValuePattern(NumberValue(this))
        is Boolean -> ExactValuePattern(BooleanValue(this))
        else -> null
    }

    /**
     * Every alternative is converted with the same visited set, and the result accepts a value
     * matching any one of them.
     */
    private fun oneOfToPattern(schema: List<AsyncAPISchema>?, visited: Set<AsyncAPISchema>): Pattern? =
        schema?.let { AnyPattern(it.map { schemaToPattern(it, visited) }) }

    /**
     * Only refs starting with "#/components/messages/" match. Each is resolved to the message's
     * payload schema and converted, so message payloads are inlined rather than deferred.
     */
    private fun messageRefToPattern(ref: String?, visited: Set<AsyncAPISchema>): Pattern? {
        return ref?.takeIf { it.startsWith("#/components/messages/") }?.let { refValue -> schemaToPattern(resolveSchemaRef(refValue), visited) }
    }

    private fun deferredPattern(ref: String?): Pattern? {
        return ref?.let { DeferredPattern("(${lastPathSegment(it)})") }
    }

    /**
     * A Reference is looked up in components/schemas by its last segment. A schema that carries
     * its own ref is replaced, through headerSchemaToPattern, by the component schema it names,
     * repeating until a schema without a ref is reached. That schema is converted with an empty
     * visited set. Any other header value throws ContractException.
     */
    internal fun headerToPattern(header: Any): Pattern {
        return when (header) {
            is Reference -> {
                val schema = extractRefName(header)
                val asSchema = api.components?.schemas?.get(schema) as AsyncAPISchema
                headerSchemaToPattern(asSchema.ref?.let { lastPathSegment(it) }, asSchema)
            }
            is AsyncAPISchema -> headerSchemaToPattern(header.ref?.let { lastPathSegment(it) }, header)
            else -> throw ContractException("Unsupported header type")
        }
    }

    private fun headerSchemaToPattern(schema: String?, headerSchema: AsyncAPISchema): Pattern {
        return schema?.let {
            val asSchema = api.components?.schemas?.get(schema) as AsyncAPISchema
            headerToPattern(asSchema)
        } ?: schemaToPattern(headerSchema, emptySet())
    }

    /**
     * items must be a single schema. A ref in items is resolved and converted inline rather than
     * deferred, so items referencing Order yield a ListPattern over Order's own pattern.
     */
    private fun arrayToPattern(schema: AsyncAPISchema, visited: Set<AsyncAPISchema>): Pattern {
        val items = schema.items as AsyncAPISchema

        val pattern = items.ref?.let {
            schemaToPattern(resolveSchemaRef(it), visited)
        } ?: schemaToPattern(items, visited)

        return ListPattern(pattern)
    }

    /**
     * Key optionality comes from buildPropertyPatterns, and a schema without properties gives an
     * object pattern with no keys.
     */
    private fun objectToPattern(schema: AsyncAPISchema, visited: Set<AsyncAPISchema>): JSONObjectPattern {
        val required = schema.required ?: emptyList()
        val pattern = buildPropertyPatterns(schema, required, visited)
        return JSONObjectPattern(pattern)
    }

    /**
     * A message ref resolves to the message's payload, following the payload's Reference if it has
     * one. A schema ref follows chains of References until it reaches an AsyncAPISchema. A ref
     * naming neither section throws ContractException, and a missing name fails the cast.
     */
    private fun resolveSchemaRef(ref: String): AsyncAPISchema {
        val schemaRef = lastPathSegment(ref)

        return when {
            ref.contains("components/messages") -> {
                val component = api.components?.messages?.get(schemaRef) as Message
                component.payload.let {
                    if(it is AsyncAPISchema) it
                    else resolveSchemaRef((it as Reference).ref)
                }
            }
            ref.contains("components/schemas") -> {
                val asReference = api.components?.schemas?.get(schemaRef)
                return when (asReference) {
                    is Reference -> resolveSchemaRef(asReference.ref)
                    else -> asReference as AsyncAPISchema
                }
            }
            else -> throw ContractException("Referenced entity: $ref not found in either components/messages and component/schemas")
        }
    }

    /**
     * A property listed in required keeps its name, and every other property gets a "?" suffix.
     * For example, properties {id, note} with required [id] give "id" and "note?". A conversion
     * error is rethrown as ContractException naming the property.
     */
    private fun buildPropertyPatterns(schema: AsyncAPISchema, required: List<String>, visited: Set<AsyncAPISchema>): Map<String, Pattern> {
        return (schema.properties ?: emptyMap<String, Any>()).map { (originalKey, value) ->
            val key = if (originalKey in required) originalKey else "$originalKey?"
            val pattern = try {
                when(value) {
                    is AsyncAPISchema -> schemaToPattern(value, visited)
                    else -> referenceToPattern(value as Reference, visited)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                throw ContractException(
                    "Error parsing key \"$originalKey\"",
                    exceptionCause = e
                )
            }

            key to pattern
        }.toMap()
    }

    // Recursively collects the .json files under every directory listed in EXAMPLES_DIR
    internal fun filesWithExternalisedExamples(): List<File> {
        // When the property is unset, there are no directories and the result is an empty list;
        // only the system property is read, not the environment.
        val exampleDirs = System.getProperty(EXAMPLES_DIR)?.split(",")?.map { dir -> File(dir) } ?: emptyList()
        return exampleDirs.flatMap { dir ->
            dir.walk().filter { file -> file.isFile && file.extension == "json" }.toList()
        }
    }
}
