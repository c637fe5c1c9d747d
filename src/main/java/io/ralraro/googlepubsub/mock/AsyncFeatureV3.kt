/*
 * Answers queries over a feature's scenarios and operation patterns. Topics and contract tests are
 * concatenated from every scenario in order, replies come from send-receive scenarios, and message
 * patterns are looked up by channel and direction, paired with the shared resolver.
 */
package io.ralraro.googlepubsub.mock

import io.ralraro.core.Resolver
import io.ralraro.googlepubsub.mock.model.GooglePubSubMessage
import io.ralraro.googlepubsub.mock.patterns.MessagePattern
import io.ralraro.googlepubsub.mock.spec.AsyncAction
import io.ralraro.googlepubsub.mock.spec.AsyncOperationPattern

data class AsyncFeatureV3(
    val scenarios: List<AsyncScenario>,
    private val resolver: Resolver,
    private val asyncOperationPatterns: List<AsyncOperationPattern>
) {
    fun topics(): List<String> {
        return scenarios.flatMap { scenario ->
            scenario.topics()
        }
    }

    fun generateContractTests(): List<AsyncContractTest> {
        return scenarios.flatMap { scenario ->
            scenario.generateTests()
        }
    }

    /**
     * Returns the first receive message of the first send-receive scenario whose sent message
     * matches; null if none matches or that scenario has no receive messages.
     */
    fun replyMessageFor(message: GooglePubSubMessage): GooglePubSubMessage? {
        return scenarios.filterIsInstance<SendReceiveScenario>().firstOrNull {
            it.sendMessage.equalTo(message)
        }?.receiveMessages?.firstOrNull()
    }

    fun findMessagePatternAndResolver(channel: String, operation: String): Pair<MessagePattern, Resolver>? {
        // Any other operation string maps to RECEIVE.
        val action = if (operation == "send") AsyncAction.SEND else AsyncAction.RECEIVE

        val messagePattern = asyncOperationPatterns.firstOrNull {
            it.channel == channel && it.action == action
        }?.messagePattern ?: (if (action == AsyncAction.SEND) asyncOperationPatterns.firstOrNull {
            it.replyChannel == channel
        }?.replyMessagePattern else null)

        return messagePattern?.let {
            it to resolver
        }
    }
}
