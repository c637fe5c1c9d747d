/*
 * Loads an AsyncAPI 2.x spec from a path and turns it into an AsyncFeature. Each channel's publish
 * and subscribe operations become operation patterns carrying message patterns and inline
 * examples, and channel parameters become patterns. Schema, reference and header conversion is
 * handed to an AsyncApiSpecificationV3 built around only this spec's component schemas. That
 * object also supplies the "(Name)" schema patterns and the example files. Scenarios are parsed
 * from those files after the feature exists, because parsing needs the feature's resolver. The
 * file also holds the optional-key helper and the system property names read by the V3 class.
 */
package io.ralraro.googlepubsub.mock.spec

import com.asyncapi.schemas.asyncapi.AsyncAPISchema
import com.asyncapi.schemas.asyncapi.Reference
import com.asyncapi.v2._6_0.model.AsyncAPI
import com.asyncapi.v2._6_0.model.channel.ChannelItem
import com.asyncapi.v2._6_0.model.channel.Parameter
import com.asyncapi.v2._6_0.model.channel.message.Message
import com.asyncapi.v2._6_0.model.channel.operation.Operation
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Pattern
import io.ralraro.googlepubsub.mock.AsyncFeature
import io.ralraro.googlepubsub.mock.MessageExample
import io.ralraro.googlepubsub.mock.SendReceiveScenario
import io.ralraro.googlepubsub.mock.patterns.ChannelPattern
import io.ralraro.googlepubsub.mock.patterns.MessagePattern
import io.ralraro.googlepubsub.mock.patterns.OperationPattern
import java.io.File
import com.asyncapi.v3._0_0.model.AsyncAPI as AsyncAPIV3
import com.asyncapi.v3._0_0.model.component.Components as ComponentsV3

/**
 * An AsyncAPI 2.x spec: its channels with their publish and subscribe messages, its component
 * schemas, and the example files in EXAMPLES_DIR.
 */
class AsyncApiSpecification(private val path: String) {
    /**
     * A parse failure and a spec whose asyncapi field does not start with "2." end in the same
     * ContractException; for example, "2.6.0" loads and "3.0.0" is rejected.
     */
    private val api: AsyncAPI = try {
        ObjectMapper(YAMLFactory()).readValue(massageSpecIntoParseableForm(File(path).readText()), AsyncAPI::class.java)
    } catch (e: Exception) {
        null
    }?.takeIf { it.asyncapi?.startsWith("2.") == true }
        ?: throw ContractException("Ignoring provided spec $path as it is not an AsyncAPI 2.x spec")

    // Schemas follow the rules of the 3.0.0 spec, over this spec's components/schemas.
    private val components = ComponentsV3().apply { schemas = api.components?.schemas }
    /**
     * This wrapper has no channels or operations, so only its schema, reference and header
     * conversion and its example file lookup are used here.
     */
    private val schemaRules = AsyncApiSpecificationV3(AsyncAPIV3().apply { components = this@AsyncApiSpecification.components }, path)

    /**
     * The feature is first built with no scenarios so that getResolver can serve the example
     * files, and then it is copied with the parsed scenarios.
     */
    fun toAsyncFeature(): AsyncFeature {
        val channelPatterns = (api.channels ?: emptyMap()).mapValues { (name, channel) -> channelPattern(name, channel) }
        val feature = AsyncFeature(path, channelPatterns, emptyList(), schemaRules.buildSchemaPatterns(components, emptySet()))
        val scenarios = schemaRules.filesWithExternalisedExamples().map {
            SendReceiveScenario.from(it, channelPatterns, feature.getResolver())
        }
        return feature.copy(scenarios = scenarios)
    }

    /**
     * A publish or subscribe slot left empty is dropped, so a channel can end up with one
     * operation pattern or none. Parameter references are looked up in components/parameters by
     * their last path segment.
     */
    private fun channelPattern(name: String, channel: ChannelItem): ChannelPattern {
        val operations = mapOf("publish" to channel.publish, "subscribe" to channel.subscribe)
        return ChannelPattern(
            operationPatterns = operations.mapNotNull { (kind, operation) ->
                operation?.let { kind to operationPattern(name, kind, it) }
            }.toMap(),
            parameterPatterns = (channel.parameters ?: emptyMap()).mapValues { (_, parameter) ->
                patternOf((resolve(parameter, api.components?.parameters) as Parameter).schema)
            },
            description = channel.description ?: ""
        )
    }

    private fun operationPattern(channel: String, kind: String, operation: Operation): OperationPattern {
        // The message may be inline or a reference into components/messages. If it is absent or
        // unresolved, a ContractException names the channel and the operation kind.
        val message = resolve(operation.message, api.components?.messages) as? Message
            ?: throw ContractException("The $kind operation of channel $channel has no message")
        val messagePattern = MessagePattern(
            payloadPattern = message.payload?.let { patternOf(it) },
            headersPattern = message.headers?.let { schemaRules.headerToPattern(it) }
        )
        // A payload or header value that is already a String is kept as is, and any other value is
        // written as JSON; an unnamed example gets the name "".
        val examples = (message.examples ?: emptyList()).map { example ->
            MessageExample(
                name = example.name ?: "",
                payload = (example.payload as? String) ?: ObjectMapper().writeValueAsString(example.payload),
                headers = (example.headers ?: emptyMap()).mapValues { (_, value) ->
                    (value as? String) ?: ObjectMapper().writeValueAsString(value)
                },
                pattern = messagePattern,
                topic = channel,
                operation = kind
            )
        }
        return OperationPattern(messagePattern, examples, operation.operationId ?: "", operation.description ?: "")
    }

    /**
     * Inline schemas and references follow the V3 conversion rules; any other value, including a
     * missing schema, throws ContractException.
     */
    private fun patternOf(schema: Any?): Pattern = when (schema) {
        is AsyncAPISchema -> schemaRules.schemaToPattern(schema, emptySet())
        is Reference -> schemaRules.referenceToPattern(schema, emptySet())
        else -> throw ContractException("Unsupported schema: $schema")
    }

    // A "#/components/<kind>/Name" reference stands for the component of that name.
    private fun resolve(item: Any?, components: Map<String, Any>?): Any? =
        if (item is Reference) components?.get(item.ref.split("/").last()) else item
}

/**
 * Removes the "?" that marks an optional property key, so "note?" becomes "note" and "id" stays
 * "id".
 */
internal fun String.withoutOptionality() = this.removeSuffix("?")

/**
 * When this JVM system property is "true", createResolver ignores unexpected object keys.
 */
internal const val EXTENDED_SCHEMA = "EXTENDED_SCHEMA"

/**
 * This JVM system property holds comma-separated directories that are searched for JSON example
 * files.
 */
internal const val EXAMPLES_DIR = "EXAMPLES_DIR"
