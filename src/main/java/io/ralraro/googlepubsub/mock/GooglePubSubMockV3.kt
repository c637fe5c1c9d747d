/*
 * Runs a contract-driven mock against Google Pub/Sub. AsyncAPI files become features, and each
 * feature topic gets a pull subscription; every message arriving on one is parsed, matched against
 * the topic's schema and recorded as accepted or rejected. start can create the topics first, then
 * creates the subscriptions, waits receiveDelay and starts one subscriber per topic. stop verifies
 * expectations first and only then stops subscribers, deletes subscriptions and closes the
 * emulator channel. Tests drive it through sendMessage, which validates and publishes, and
 * awaitMessageOnTopic, which polls the accepted messages; Verifier compares expected and received
 * per-topic counts.
 */
package io.ralraro.googlepubsub.mock

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.cloud.pubsub.v1.AckReplyConsumer
import com.google.cloud.pubsub.v1.Subscriber
import com.google.pubsub.v1.ProjectSubscriptionName
import com.google.pubsub.v1.ProjectTopicName
import com.google.pubsub.v1.PubsubMessage
import io.ralraro.core.Result
import io.ralraro.core.configFileName
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractsSelectorPredicate
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.utilities.readEnvVarOrProperty
import io.ralraro.googlepubsub.mock.model.Expectation
import io.ralraro.googlepubsub.mock.model.GooglePubSubMessage
import io.ralraro.googlepubsub.mock.model.GooglePubSubMessageError
import io.ralraro.googlepubsub.mock.model.MessageData
import io.ralraro.googlepubsub.mock.model.MessageValue
import io.ralraro.googlepubsub.mock.model.OperationType
import io.ralraro.googlepubsub.mock.model.VerificationResult
import io.ralraro.googlepubsub.mock.spec.AsyncAction
import io.ralraro.googlepubsub.mock.spec.AsyncApiSpecificationV3
import io.ralraro.license.core.LicenseData
import io.ralraro.license.core.LicensedProduct
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Read as both environment variable and property name in onMessageReceived; only the exact string
 * "true" turns replies on.
 */
const val ENABLE_REPLY_FROM_MOCK = "ENABLE_REPLY_FROM_MOCK"

class GooglePubSubMockV3(
    private val features: List<AsyncFeatureV3>,
    private val projectId: String,
    private val awaitTimeout: Int = 10000
) : GooglePubSubMock {
    /**
     * Topic names of all features, used to create topics and subscriptions and to check
     * expectation topics; flatMap keeps a topic once per feature that lists it.
     */
    private val topics = features.flatMap { it.topics() }
    private val client = GooglePubSubClient(projectId)
    /**
     * Keyed by topic, filled by startSubscriber and walked by stopSubscribers; a subscriber is
     * stored before it starts, so one that failed to start is still in the map.
     */
    private val subscribers = mutableMapOf<String, Subscriber>()
    /**
     * Pause between creating subscriptions and starting subscribers: 1000 ms when
     * PUBSUB_EMULATOR_HOST is set, 5000 ms otherwise. It is computed during construction, so the
     * environment is read only once.
     */
    private val receiveDelay = if (this.usesEmulator()) 1000L else 5000L

    companion object {
        @JvmStatic
        fun fromAsyncAPIFiles(
            files: List<String>,
            projectId: String,
            awaitTimeout: Int = 10000,
            parameters: List<Map<String, String>> = emptyList(),
        ): GooglePubSubMockV3 {
            // A file that raises ContractException is printed and skipped, so the mock runs with
            // the remaining features; any other exception propagates to the caller.
            val features = files.mapNotNull { file ->
                try {
                    AsyncApiSpecificationV3.from(file, parameters = parameters).toFeature()
                } catch (e: ContractException) {
                    println(e.errorMessage)
                    null
                }
            }

            return GooglePubSubMockV3(features, projectId, awaitTimeout)
        }

        @JvmStatic
        fun connectWithBroker(
            projectId: String,
            awaitTimeout: Int = 10000,
            parameters: List<Map<String, String>> = emptyList()
        ): GooglePubSubMockV3 {
            // Uses the stub contracts from the config file, and creates the topics when it starts.
            return create(projectId, awaitTimeout, parameters) { contractSource -> contractSource.stubContracts }.also { it.start(true) }
        }

        @JvmStatic
        fun create(
            projectId: String,
            awaitTimeout: Int = 10000,
            parameters: List<Map<String, String>> = emptyList(),
            contractSelector: (ContractSource) -> List<String>
        ): GooglePubSubMockV3 {
            logger.debug("No contractPaths specified. Using configuration file named ralraro.json")

            // Paths come from the config file, filtered through contractSelector, which picks a
            // list such as the stub contracts out of each ContractSource; only the path of each
            // entry is kept.
            val contractPaths = contractFilePathsFrom(
                configFileName,
                ".ralraro",
                ContractsSelectorPredicate(contractSelector)
            ).map {
                it.path
            }

            return fromAsyncAPIFiles(contractPaths, projectId, awaitTimeout, parameters)
        }
    }

    /**
     * Topics are created before setupSubscriptions because a Pub/Sub subscription can only be
     * attached to an existing topic.
     */
    override fun start(shouldCreateTopics: Boolean) {
        logger.log("$TEST_TAG Connecting to project: $projectId")

        if (shouldCreateTopics) {
            logger.log("$TEST_TAG Creating topics present in the specification...")
            createTopics()
        }

        setupSubscriptions()
    }

    /**
     * Verification runs before teardown because it waits up to timeout ms for messages that only
     * the still-running subscribers can deliver.
     */
    override fun stop(timeout: Int): VerificationResult {
        val verificationResult = this.verifyExpectations(timeout)
        logger.log("Stopping Ralraro GooglePubSub Mock...")
        stopSubscribers()
        deleteSubscriptions()
        client.stopEmulatorChannel()
        return verificationResult
    }

    /**
     * The given message is parsed with the first feature pattern for topic and operation, and each
     * accepted message on that topic is parsed to a pattern, using the given message's headers,
     * and matched against that value. Returns true on the first match, and throws
     * ContractException when no feature has a schema for the pair.
     */
    private fun messageExists(topic: String, operation: String, message: GooglePubSubMessage): Boolean {
        val (pattern, resolver) = features.mapNotNull {
            it.findMessagePatternAndResolver(topic, operation)
        }.firstOrNull() ?: throw ContractException("Could not find topic $topic")

        val headers = ObjectMapper().writeValueAsString(message.headers)
        val messageValue = pattern.parse(MessageData(message.payload, headers), resolver)

        val matchingMessages = validMessages.filter { it.topic == topic }

        return matchingMessages.any { newMessage ->
            val newPattern = pattern.parseToType(MessageData(newMessage.payload, headers), resolver)
            newPattern.matches(messageValue, resolver) is Result.Success
        }
    }

    /**
     * PUBLISH is checked against the RECEIVE schema and every other operation against SEND; an
     * invalid message is reported in the result and is not published.
     */
    override fun sendMessage(topic: String, operation: OperationType, message: GooglePubSubMessage): SendReceiveMessageResult {
        // The message is validated against the schema of the opposite side of the requested operation
        val newOperation = if (operation == OperationType.PUBLISH) OperationType.RECEIVE else OperationType.SEND
        LicenseData.setup(RalraroPublicKey.value).utilize(LicensedProduct.GOOGLE_PUBSUB)
        val (isValid, errorMessage) = validateMessage(topic, newOperation, message)
        if (!isValid) {
            return SendReceiveMessageResult(false, errorMessage)
        }

        // Published only after validation succeeds; the mock's own subscriber on this topic will
        // then also receive and record it.
        client.publish(topic, message.payload, message.headers)

        return SendReceiveMessageResult(true)
    }

    /**
     * Validates the expected message as sendMessage does, then polls the accepted messages every
     * 100 ms. With the default awaitTimeout of 10000 the loop sleeps at most 100 times, about 10
     * s, before the final check.
     */
    override fun awaitMessageOnTopic(topic: String, operation: OperationType, message: GooglePubSubMessage): SendReceiveMessageResult {
        val newOperation = if (operation == OperationType.PUBLISH) OperationType.RECEIVE else OperationType.SEND
        LicenseData.setup(RalraroPublicKey.value).utilize(LicensedProduct.GOOGLE_PUBSUB)
        val (isValid, errorMessage) = validateMessage(topic, newOperation, message)
        if (!isValid) {
            return SendReceiveMessageResult(false, errorMessage)
        }

        val prettyMessage = client.prettyPrintedMessage(message.payload, message.headers)

        logger.log("Awaiting message on topic: $topic: $prettyMessage")

        var waitTime = 0
        while (!messageExists(topic, newOperation.toString(), message) && waitTime < awaitTimeout) {
            Thread.sleep(100)
            waitTime += 100
        }

        // The loop may have ended by timeout, so the result comes from this fresh check rather
        // than from how the loop ended.
        val messageExists = messageExists(topic, newOperation.toString(), message)
        return SendReceiveMessageResult(messageExists, if (messageExists) "" else "Did not receive expected message on topic: $topic")
    }

    /**
     * Counts for one topic add up within a list and across calls; e.g. expectations (a, 1) and (a,
     * 2) give expectedCounts[a] = 3. An unknown topic makes validateExpectations throw before any
     * count changes.
     */
    override fun addExpectations(expectations: List<Expectation>) {
        validateExpectations(expectations)
        expectations.forEach {
            expectedCounts[it.topic] = expectedCounts[it.topic]?.plus(it.count) ?: it.count
        }
    }

    /**
     * Returns (true, "") on success or (false, text) where text holds the pretty-printed message
     * plus the parse error or match report; only the first feature with a schema for topic and
     * operation is consulted.
     */
    private fun validateMessage(topic: String, operation: OperationType, message: GooglePubSubMessage): Pair<Boolean, String> {
        val (pattern, resolver) = features.mapNotNull {
            it.findMessagePatternAndResolver(topic, operation.toString())
        }.firstOrNull() ?: return Pair(false, "Could not find a $operation message schema for topic $topic")

        val messageData = MessageData(message.payload, ObjectMapper().writeValueAsString(message.headers))
        val prettyMessage = client.prettyPrintedMessage(message.payload, message.headers)

        // Any throwable from parsing becomes a failed pair instead of reaching the caller.
        val messageValue: MessageValue = try {
            pattern.parse(messageData, resolver)
        } catch (e: Throwable) {
            return Pair(false, "Error parsing message: $prettyMessage${exceptionCauseMessage(e)}")
        }

        val result = pattern.matches(messageValue, resolver).breadCrumb(topic)

        if (result is Result.Failure) {
            return Pair(false, "Error validating message: $prettyMessage${result.reportString()}")
        }

        return Pair(true, "")
    }

    private fun setupSubscriptions() {
        createSubscriptions()

        // Blocks the thread that called start for receiveDelay ms.
        Thread.sleep(receiveDelay)

        startSubscribers()
    }

    private fun startSubscribers() {
        topics.forEach { topic ->
            val subscriptionName = "ralraro-subscription-${topic}"
            val projectSubscriptionName = ProjectSubscriptionName.format(projectId, subscriptionName)
            startSubscriber(topic, projectSubscriptionName)
        }
    }

    private fun createSubscriptions() {
        topics.forEach { topic ->
            val subscriptionName = "ralraro-subscription-${topic}"
            val projectSubscriptionName = ProjectSubscriptionName.format(projectId, subscriptionName)
            val projectTopicName = ProjectTopicName.format(projectId, topic)

            logger.log("$TEST_TAG Creating subscription $projectSubscriptionName for topic $projectTopicName")

            client.createPullSubscription(projectTopicName, projectSubscriptionName)
        }
    }

    private fun startSubscriber(topic: String, subscriptionName: String) {
        // The ack comes before validation, so messages that fail the schema are acknowledged too.
        val subscriber = client.subscriber(subscriptionName) { message: PubsubMessage, consumer: AckReplyConsumer ->
            consumer.ack()
            onMessageReceived(topic, message.data.toStringUtf8(), message.attributesMap)
        }
        subscribers[topic] = subscriber
        try {
            subscriber.startAsync().awaitRunning()
            System.out.printf("$MOCK_TAG Listening for messages on subscription: %s:\n", subscriptionName)
        } catch (exception: Throwable) {
            println("Exception for $subscriptionName: ${exception.message}")
            subscriber.stopAsync()
        }
    }

    private fun deleteSubscriptions() {
        logger.log("Deleting subscriptions...")
        // Names are rebuilt from topics, so this deletes the subscriptions made in
        // createSubscriptions.
        topics.forEach { topic ->
            val subscriptionName = "ralraro-subscription-${topic}"
            client.deleteSubscription(subscriptionName)
        }
    }

    private fun stopSubscribers() {
        // An error stopping one subscriber is logged and the loop moves on to the next.
        subscribers.forEach { (topic, subscriber) ->
            try {
                logger.log("Stopping subscriber for topic: $topic...")
                subscriber.stopAsync()
                subscriber.awaitTerminated()
                logger.log("Subscriber stopped for topic: $topic...")
            } catch (e: Throwable) {
                logger.log("Error stopping subscriber for topic: $topic: ${e.message}")
            }
        }
    }

    /**
     * Runs on subscriber callback threads; the reply flag is read for every message, so it can be
     * switched while the mock runs.
     */
    private fun onMessageReceived(topic: String, payload: String, headers: Map<String, String>) {
        val message = GooglePubSubMessage(topic, payload, headers)
        val prettyMessage = client.prettyPrintedMessage(payload, headers)
        logger.log("$MOCK_TAG Ralraro received a message on topic: $topic: $prettyMessage")

        val isValid = recordMessage(message)
        val replyFromMock = readEnvVarOrProperty(ENABLE_REPLY_FROM_MOCK, ENABLE_REPLY_FROM_MOCK)

        if (isValid && replyFromMock == "true") {
            publishReply(message)
        }
    }

    /**
     * Takes the reply from the first feature that has one. A reply on the same topic as the
     * incoming message is skipped, since this mock's own subscriber would receive it again.
     */
    private fun publishReply(message: GooglePubSubMessage) {
        val replyMessage = mutableListOf<GooglePubSubMessage?>().apply {
            for (feature in features) {
                val reply = feature.replyMessageFor(message)
                if (reply !== null) {
                    this.add(reply)
                    return@apply
                }
            }
        }.firstOrNull()

        val shouldPublishReply = replyMessage != null && message.topic != replyMessage.topic

        if (shouldPublishReply) {
            println("${newLine}Publishing the following reply message on the reply topic '${replyMessage!!.topic}'")
            client.publish(replyMessage.topic, replyMessage.payload, replyMessage.headers)
        }
    }

    /**
     * Prefers a RECEIVE schema for the topic and falls back to SEND; with neither, the message is
     * printed as unknown and recorded nowhere. Parse and match failures go to rejectedMessages;
     * only matches are added to acceptedMessages and messageHistory and counted.
     */
    private fun recordMessage(message: GooglePubSubMessage): Boolean {
        val (pattern, resolver) = features.mapNotNull {
            it.findMessagePatternAndResolver(message.topic, AsyncAction.RECEIVE.toString())
        }.firstOrNull() ?: features.mapNotNull {
            it.findMessagePatternAndResolver(message.topic, AsyncAction.SEND.toString())
        }.firstOrNull() ?: run {
            println("Could not find a message schema for topic ${message.topic}")
            return false
        }

        val messageData = MessageData(message.payload, message.headersAsJsonString())

        val messageValue = try {
            pattern.parse(messageData, resolver)
        } catch (e: Throwable) {
            println("Error parsing message: $message")
            println(exceptionCauseMessage(e))
            rejectedMessages.add(GooglePubSubMessageError(message, exceptionCauseMessage(e)))
            return false
        }

        val result = pattern.matches(messageValue, resolver).breadCrumb(message.topic)

        if (result is Result.Failure) {
            rejectedMessages.add(GooglePubSubMessageError(message, result.reportString()))
            return false
        }

        acceptedMessages.add(message)
        messageHistory.add(message)
        incrementReceivedCount(message.topic)
        return true
    }

    /**
     * Synchronized on the mock so that concurrent subscriber threads do not lose increments;
     * verifyExpectations copies the map under the same lock.
     */
    @Synchronized private fun incrementReceivedCount(topic: String) {
        receivedCounts[topic] = (receivedCounts[topic] ?: 0) + 1
    }

    /**
     * Copy-on-write lists let test threads iterate while subscriber threads append. messageHistory
     * receives exactly the accepted messages.
     */
    private val messageHistory: MutableList<GooglePubSubMessage> = CopyOnWriteArrayList()
    private val rejectedMessages: MutableList<GooglePubSubMessageError> = CopyOnWriteArrayList()
    private val acceptedMessages: MutableList<GooglePubSubMessage> = CopyOnWriteArrayList()
    /**
     * Public names for the same list objects, not copies, so clearState empties them as well.
     */
    val validMessages = acceptedMessages
    val invalidMessages = rejectedMessages

    /**
     * Per-topic counts of accepted messages, compared with the per-topic sums in expectedCounts.
     */
    private val receivedCounts = mutableMapOf<String, Int>()
    private var expectedCounts = mutableMapOf<String, Int>()

    private fun createTopics() {
        topics.forEach { topic ->
            client.createTopic(topic)
        }
    }

    fun printState() {
        println("Message History")
        messageHistory.forEach { message ->
            println(message)
        }
        println()
        println("Valid Messages")
        validMessages.forEach { message ->
            println(message)
        }
        println()
        println("Invalid Messages")
        invalidMessages.forEach { message ->
            println(message)
        }
    }

    /**
     * Resets recorded messages and counts; subscriptions and subscribers keep running.
     */
    fun clearState() {
        messageHistory.clear()
        acceptedMessages.clear()
        rejectedMessages.clear()
        receivedCounts.clear()
        expectedCounts.clear()
    }

    /**
     * Polls every 100 ms until messageHistory holds at least expectedCount messages or timeout ms
     * pass; it returns silently on timeout, and at once when expectedCount is 0.
     */
    fun awaitMessages(expectedCount: Int = 1, timeout: Int = 10000) {
        logger.log("$TEST_TAG Awaiting messages...")
        var waitTime = 0
        while (messageHistory.size < expectedCount && waitTime < timeout) {
            Thread.sleep(100)
            waitTime += 100
        }
    }

    /**
     * Fails the whole list if any topic is missing from the loaded specifications; e.g. unknown x
     * and y give topics: ("x", "y").
     */
    private fun validateExpectations(expectations: List<Expectation>) {
        val expectedTopics = expectations.map { it.topic }
        val unknownTopics = expectedTopics.filter { topic ->
            !topics.contains(topic)
        }

        if (unknownTopics.isNotEmpty()) {
            throw ContractException("The following topics: (${unknownTopics.joinToString { "\"$it\"" }}) were not found in any specification")
        }
    }

    /**
     * Waits for the sum of all expected counts across topics, e.g. a=1 and b=2 wait for 3
     * messages, then hands Verifier the expectations, a locked copy of receivedCounts and the
     * rejected messages.
     */
    fun verifyExpectations(timeout: Int = 10000): VerificationResult {
        awaitMessages(expectedCounts.values.sum(), timeout)
        return Verifier(expectedCounts, synchronized(this) { receivedCounts.toMap() }, invalidMessages).result()
    }

    /**
     * PUBSUB_EMULATOR_HOST is the variable the Google Pub/Sub client libraries use to target a
     * local emulator.
     */
    private fun usesEmulator(): Boolean {
        return System.getenv("PUBSUB_EMULATOR_HOST") != null
    }
}

internal data class ExpectationInfo(
    val topic: String,
    val port: Int,
    val contractPath: String,
    val operationId: String,
    val messageTimeout: Int,
    val messageConsumer: (TopicAndMessage) -> Unit,
    val operationName: String
)

internal data class TopicAndMessage(val topic: String, val message: String)
