/*
 * Groups a channel's operation patterns by key with its parameter patterns and description.
 */
package io.ralraro.googlepubsub.mock.patterns

import io.ralraro.core.pattern.Pattern

data class ChannelPattern(
    val operationPatterns: Map<String, OperationPattern>,
    val parameterPatterns: Map<String, Pattern>,
    val description: String = ""
)
