/*
 * Runs one send-then-receive contract test. It registers an expectation of one message for the
 * sent topic and one for each receive topic, then publishes the send message. It then awaits each
 * expected message on its topic in turn. A send failure ends the test at once; otherwise every
 * receive is awaited, and all receive errors are joined into one failure message.
 */
package io.ralraro.googlepubsub.mock

import io.ralraro.googlepubsub.mock.model.Expectation
import io.ralraro.googlepubsub.mock.model.GooglePubSubMessage
import io.ralraro.googlepubsub.mock.model.OperationType

class SendReceiveContractTest(
    private val description: String,
    private val sendMessage: GooglePubSubMessage,
    private val receiveMessages: List<GooglePubSubMessage>
) : AsyncContractTest() {
    override val testName: String
        get() {
            return "${description}: SEND | ${sendMessage.topic}, RECEIVE | ${receiveMessages.joinToString(", ") { it.topic }}"
        }

    override fun execute(executor: AsyncTestExecutor): ContractTestResult {

        executor.addExpectations(
            listOf(Expectation(sendMessage.topic, 1)) +
                    receiveMessages.map { Expectation(it.topic, 1) }
        )

        val sendResult = executor.sendMessage(
            sendMessage.topic,
            OperationType.PUBLISH,
            sendMessage
        )

        if (!sendResult.success) {
            return ContractTestResult(false, "Failed to send message on topic: ${sendMessage.topic}" +
                    " due to the following error:\n ${sendResult.message}")
        }

        // Receives are awaited one after another, so each await can use its own full timeout.
        val receiveResults = receiveMessages.map { message ->
            executor.awaitMessageOnTopic(
                message.topic,
                OperationType.SUBSCRIBE,
                message
            )
        }

        if (receiveResults.any { !it.success }) {
            val errors = receiveResults.filter { !it.success }.joinToString("\n") { it.message }
            return ContractTestResult(false, "Failed to receive expected messages due to the " +
                    "following errors:\n $errors")
        }

        return ContractTestResult(true)
    }
}
