/*
 * Holds channel patterns keyed by channel name, along with scenarios and extra named patterns that
 * feed every resolver it builds. parameterizeChannelPatterns makes one copy per parameter set: it
 * fills {name} placeholders in channel keys after checking each value against the channel's
 * parameter pattern, then normalizes the keys. The lookup methods find patterns by exact key and
 * pair them with a fresh resolver, and generateContractTests gathers the scenarios' tests.
 */
package io.ralraro.googlepubsub.mock

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.googlepubsub.mock.patterns.ChannelPattern
import io.ralraro.googlepubsub.mock.patterns.MessagePattern
import io.ralraro.googlepubsub.mock.spec.EXTENDED_SCHEMA

data class AsyncFeature(
    internal val asyncApiFilePath: String,
    internal val channelPatterns: Map<String, ChannelPattern>,
    internal val scenarios: List<AsyncScenario>,
    internal val newPatterns: Map<String, Pattern> = emptyMap(),
) {
    /**
     * Keys that normalize to the same string collapse into one map entry, and the later one wins.
     */
    fun parameterizeChannelPatterns(parameters: List<Map<String, String>>): List<AsyncFeature> {
        val normalizedPatterns = channelPatterns.mapKeys { (key, _) -> normalizeChannelKey(key) }

        // With no parameter sets the result is still one feature, with placeholders stripped from
        // every key.
        if (parameters.isEmpty()) {
            return listOf(this.copy(channelPatterns = normalizedPatterns))
        }

        return parameters.map { paramMap ->
            val updatedPatterns =
                channelPatterns
                    .map { (channelKey, channelPattern) ->
                        val updatedKey =
                            paramMap.entries.fold(channelKey) { key, (name, value) ->
                                substituteParameter(value, key, name, channelPattern)
                            }
                        // Example: orders.{id}.created with id=42 becomes orders.42.created; with
                        // no id in the map, normalization strips the placeholder, giving
                        // orders.created.
                        normalizeChannelKey(updatedKey) to channelPattern
                    }.toMap()

            this.copy(channelPatterns = updatedPatterns)
        }
    }

    private fun substituteParameter(
        paramValue: String,
        currentKey: String,
        paramName: String,
        channelPattern: ChannelPattern,
    ): String {
        // An empty value erases the placeholder even when the channel declares no such parameter.
        if (paramValue.isEmpty()) {
            return currentKey.replace("{${paramName}}", "")
        }

        // Undeclared parameters are skipped, not rejected, and normalization removes their
        // placeholders later.
        if (!channelPattern.parameterPatterns.keys.contains(paramName)) {
            return currentKey
        }

        val parameterPattern = channelPattern.parameterPatterns[paramName]!!
        when (val result = validateParameter(paramValue, parameterPattern)) {
            is Result.Failure -> {
                throw ContractException("Parameter: $paramName does not match the schema: ${result.reportString()}")
            }
            else -> {}
        }

        return currentKey.replace("{${paramName}}", paramValue)
    }

    private fun validateParameter(paramValue: String, parameterPattern: Pattern): Result {
        // Parse errors and any other Throwable become a Failure, so the caller only has to handle
        // Result values.
        try {
            val jsonValue = parameterPattern.parse(paramValue, getResolver())
            val result = parameterPattern.matches(jsonValue, getResolver())
            when (result) {
                is Result.Failure -> {
                    println("Error validating parameter: $paramValue")
                    println(result.reportString())
                    return result
                }
                else -> {
                    return result
                }
            }
        } catch (e: Throwable) {
            println("Error parsing parameter: $paramValue")
            println(exceptionCauseMessage(e))
            return Result.Failure(message = exceptionCauseMessage(e))
        }
    }

    /**
     * Removes every {...} placeholder, collapses runs of dots into one and trims a leading or
     * trailing dot; for example a.{x}..b. becomes a...b., then a.b., then a.b.
     */
    private fun normalizeChannelKey(s: String): String = s.replace("""\{[^}]*\}""".toRegex(), "").replace("""\.{2,}""".toRegex(), ".").replace("""^\.|\.$""".toRegex(), "")

    /**
     * The property is read on every call, so changing it affects resolvers built afterwards.
     */
    fun getResolver(): Resolver =
        if (System.getProperty(EXTENDED_SCHEMA) == "true")
            Resolver(newPatterns = newPatterns).withUnexpectedKeyCheck(IgnoreUnexpectedKeys)
        else
            Resolver(newPatterns = newPatterns)

    fun findChannelPatternAndResolver(channelName: String): Pair<ChannelPattern, Resolver>? {
        val channelPattern = channelPatterns[channelName] ?: return null

        return channelPattern to getResolver()
    }

    /**
     * Returns null when the channel, its operation map, the operation for this direction or its
     * message pattern is absent.
     */
    fun findMessagePatternAndResolver(channelName: String, direction: String): Pair<MessagePattern, Resolver>? {
        val channelPattern = channelPatterns[channelName] ?: return null
        val patterns = channelPattern.operationPatterns ?: return null
        val operationPattern = patterns[direction] ?: return null
        val messagePattern = operationPattern.messagePattern ?: return null

        return messagePattern to getResolver()
    }

    fun generateContractTests(): List<AsyncContractTest> = scenarios.flatMap { it.generateTests() }
}
