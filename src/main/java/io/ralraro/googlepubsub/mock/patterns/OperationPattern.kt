/*
 * Ties a message pattern to its examples, operation id and description.
 */
package io.ralraro.googlepubsub.mock.patterns

import io.ralraro.googlepubsub.mock.MessageExample

class OperationPattern(
    val messagePattern: MessagePattern,
    val examples: List<MessageExample>,
    val operationId: String = "",
    val description: String
)
