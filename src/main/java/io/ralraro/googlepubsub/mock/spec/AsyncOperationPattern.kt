/*
 * Holds the description of one asynchronous operation: its channel and reply channel, patterns and
 * examples for both messages, and where each message carries its correlation id.
 */
package io.ralraro.googlepubsub.mock.spec

import io.ralraro.googlepubsub.mock.MessageExample
import io.ralraro.googlepubsub.mock.patterns.MessagePattern

/**
 * Request-side and reply-side values are kept as separate parallel fields.
 */
data class AsyncOperationPattern(
    val operationName: String,
    val channel: String,
    val action: AsyncAction,
    val replyChannel: String,
    val messagePattern: MessagePattern,
    val replyMessagePattern: MessagePattern,
    val messageExamples: List<MessageExample>,
    val replyMessageExamples: List<MessageExample>,
    val correlationIdLocation: String,
    val replyCorrelationIdLocation: String
)
