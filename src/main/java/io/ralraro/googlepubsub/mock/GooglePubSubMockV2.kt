/*
 * Builds a contract-checking mock on Google Pub/Sub from async feature definitions and validates
 * every message against its topic's schema. start optionally creates the topics, then creates one
 * pull subscription per topic, waits and starts a subscriber per topic. Each subscriber callback
 * acks, then parses and matches the incoming message against the topic's schema. Accepted messages
 * go to acceptedMessages and messageHistory and raise receivedCounts, while failures go to
 * messageErrors. Tests publish validated messages with sendMessage, poll with awaitMessageOnTopic
 * and register counts with addExpectations, and stop verifies those counts before shutting down
 * subscribers and deleting subscriptions.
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
import io.ralraro.core.log.getLogger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.Utilities
import io.ralraro.googlepubsub.mock.model.Expectation
import io.ralraro.googlepubsub.mock.model.GooglePubSubMessage
import io.ralraro.googlepubsub.mock.model.GooglePubSubMessageError
import io.ralraro.googlepubsub.mock.model.MessageData
import io.ralraro.googlepubsub.mock.model.OperationType
import io.ralraro.googlepubsub.mock.model.VerificationResult
import io.ralraro.googlepubsub.mock.patterns.ChannelPattern
import io.ralraro.googlepubsub.mock.spec.AsyncApiSpecification
import io.ralraro.license.core.LicenseData
import io.ralraro.license.core.LicensedProduct
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Prefix for log lines from the test side, such as connecting, creating topics and subscriptions,
 * and awaiting messages.
 */
internal const val TEST_TAG = "[Ralraro::Test]"

/**
 * Prefix for log lines from the mock's listening side.
 */
internal const val MOCK_TAG = "[Ralraro::Mock]"

class GooglePubSubMockV2(
    private val features: List<AsyncFeature>,
    private val projectId: String,
    private val timeoutMillis: Int = 10000
) : GooglePubSubMock {

    /**
     * One topic-to-pattern map per feature, kept in feature order; schema lookups elsewhere take
     * the first feature that matches.
     */
    private val channelPatterns: List<Map<String, ChannelPattern>> = features.map { it.channelPatterns }
    /**
     * Flattened topic list that drives subscription creation, start and deletion; duplicates
     * across features are not removed.
     */
    private val topics = channelPatterns.flatMap { it.keys }
    private val client = GooglePubSubClient(projectId)
    /**
     * Keyed by topic. startSubscriber fills it and stopSubscribers walks it; an entry stays here
     * even if its start threw.
     */
    private val subscribers = mutableMapOf<String, Subscriber>()
    /**
     * Pause between creating subscriptions and starting subscribers: 1000 ms when
     * PUBSUB_EMULATOR_HOST is set, 5000 ms otherwise.
     */
    private val startupDelayMillis = if (this.isEmulatorHost()) 1000L else 5000L

    /**
     * Only messages that passed schema validation are appended here; awaitMessages compares its
     * size against the expected total.
     */
    private val messageHistory = CopyOnWriteArrayList<GooglePubSubMessage>()
    private val messageErrors = CopyOnWriteArrayList<GooglePubSubMessageError>()
    /**
     * Count of accepted messages per topic. It is written only through the synchronized
     * incrementReceivedCount and copied under the same lock in verifyExpectations.
     */
    private val receivedCounts = mutableMapOf<String, Int>()
    /**
     * Running sum of expected counts per topic; for example, two expectations for "orders" with
     * counts 2 and 3 give 5.
     */
    private var expectedCounts: MutableMap<String, Int> = mutableMapOf()

    /**
     * Topics must exist before subscriptions can attach, so createTopics runs first when
     * requested. setupSubscriptions blocks for startupDelayMillis before returning.
     */
    override fun start(shouldCreateTopics: Boolean) {
        getLogger().log("$TEST_TAG Connecting to project: $projectId")
        if (shouldCreateTopics) {
            getLogger().log("$TEST_TAG Creating topics present in the specification...")
            createTopics()
        }
        setupSubscriptions()
    }


    /**
     * Verification runs first, so messages still arriving during the wait are counted before the
     * subscribers are shut down; the emulator channel is closed last.
     */
    override fun stop(waitMillis: Int): VerificationResult {
        val result = verifyExpectations(waitMillis)
        getLogger().log("Stopping Ralraro GooglePubSub Mock...")
        stopSubscribers()
        deleteSubscriptions()
        client.stopEmulatorChannel()
        return result
    }

    /**
     * Takes the first feature with a schema for the topic and operation and parses the expected
     * message. It then reports whether any accepted message on that topic, parsed to a type using
     * the expected message's headers, matches it. Throws ContractException when no feature knows
     * the topic.
     */
    private fun hasMatchingMessage(topic:String, operation: String, message: GooglePubSubMessage): Boolean {
        val (contractMessagePattern, contractResolver) =
            features.mapNotNull {
                it.findMessagePatternAndResolver(topic, operation)
            }.firstOrNull() ?: throw ContractException("Could not find topic $topic")

        val headers = ObjectMapper().writeValueAsString(message.headers)
        val messageValue = contractMessagePattern.parse(MessageData(message.payload, headers), contractResolver)

        val matchingMessages = validMessages.filter { it.topic == topic }
        return matchingMessages.any {
            val matchingPattern = contractMessagePattern.parseToType(MessageData(it.payload, headers), contractResolver)

            matchingPattern.matches(messageValue, contractResolver) is Result.Success
        }
    }

    /**
     * Records license use, then validates the message against the topic's schema for the
     * operation. Publishes only when validation passes; otherwise it returns the reason produced
     * by validateMessage.
     */
    override fun sendMessage(topic: String, operation: OperationType, message: GooglePubSubMessage): SendReceiveMessageResult {
        LicenseData.setup(RalraroPublicKey.value).utilize(LicensedProduct.GOOGLE_PUBSUB)

        val (isValid, errorMessage) = validateMessage(topic, operation, message)

        if (!isValid) {
            return SendReceiveMessageResult(false, errorMessage)
        }

        client.publish(topic, message.payload, message.headers)

        return SendReceiveMessageResult(true)
    }

    /**
     * Polls every 100 ms until a matching accepted message exists or timeoutMillis elapses, then
     * checks once more so a message that arrived during the last sleep still counts. With the
     * default of 10000 ms this is at most 100 sleeps.
     */
    override fun awaitMessageOnTopic(
        topic: String,
        operation: OperationType,
        message: GooglePubSubMessage
    ): SendReceiveMessageResult {
        LicenseData.setup(RalraroPublicKey.value).utilize(LicensedProduct.GOOGLE_PUBSUB)

        val (isValid, errorMessage) = validateMessage(topic, operation, message)

        if (!isValid) {
            return SendReceiveMessageResult(false, errorMessage)
        }

        var milliSecondsWaitingTime = 0

        val printedMessage = client.prettyPrintedMessage(message.payload, message.headers)
        getLogger().log("Awaiting message on topic: $topic: $printedMessage")

        while (
            hasMatchingMessage(topic, operation.toString(), message).not()
            && milliSecondsWaitingTime < timeoutMillis
        ) {
            Thread.sleep(100)
            milliSecondsWaitingTime += 100
        }

        val hasReceivedMatchingMessage = hasMatchingMessage(topic, operation.toString(), message)

        return SendReceiveMessageResult(
            hasReceivedMatchingMessage,
            if (hasReceivedMatchingMessage) "" else "Did not receive expected message on topic: $topic"
        )
    }

    /**
     * Validation throws before anything is added, so a list containing any unknown topic leaves
     * expectedCounts unchanged. Counts accumulate across calls until clearState.
     */
    override fun addExpectations(expectations: List<Expectation>) {
        validateExpectations(expectations)
        expectations.forEach { expectation ->
            expectedCounts[expectation.topic] = (expectedCounts[expectation.topic] ?: 0) + expectation.count
        }
    }

    /**
     * Returns (true, "") on success and (false, reason) otherwise. A missing schema, a parse
     * exception or a match failure becomes the reason instead of propagating. Headers are
     * serialized to a JSON string because MessageData takes them as text.
     */
    private fun validateMessage(topic: String, operation: OperationType, message: GooglePubSubMessage): Pair<Boolean, String> {
        val (contractMessagePattern, contractResolver) =
            features.mapNotNull {
                it.findMessagePatternAndResolver(topic, operation.toString())
            }.firstOrNull() ?: return Pair(false, "Could not find a $operation message schema for topic $topic")

        val payload = message.payload
        val headers = ObjectMapper().writeValueAsString(message.headers)
        val messageData = MessageData(payload, headers)

        val prettyPrintedMessage = client.prettyPrintedMessage(message.payload, message.headers)

        val messageValue = try {
            contractMessagePattern.parse(messageData, contractResolver)
        } catch(e: Throwable) {
            return Pair(false, "Error parsing message: $prettyPrintedMessage" + Utilities.exceptionCauseMessage(e))
        }

        val result = contractMessagePattern.matches(messageValue, contractResolver).breadCrumb(topic)

        if(result is Result.Failure) {
            return Pair(false, "Error validating message: $prettyPrintedMessage"+ result.reportString())
        }

        return Pair(true, "")
    }


    private fun setupSubscriptions() {
        createSubscriptions()

        Thread.sleep(startupDelayMillis)

        startSubscribers()
    }

    /**
     * Subscription names follow "ralraro-subscription-<topic>", the same scheme used in
     * createSubscriptions and deleteSubscriptions, so all three must change together.
     */
    private fun startSubscribers() {
        topics.forEach { topic ->
            val subscriptionName = "ralraro-subscription-${topic}"
            val subscription = ProjectSubscriptionName.format(projectId, subscriptionName)
            startSubscriber(topic, subscription)
        }
    }

    private fun createSubscriptions() {
        topics.forEach { topic ->
            val subscriptionName = "ralraro-subscription-${topic}"
            val subscription = ProjectSubscriptionName.format(projectId, subscriptionName)
            val topicName = ProjectTopicName.format(projectId, topic)
            getLogger().log("$TEST_TAG Creating subscription $subscription for topic $topicName")
            client.createPullSubscription(topicName, subscription)
        }
    }

    /**
     * The callback acks before processing, so a message that fails validation is still
     * acknowledged and is recorded in messageErrors. The attribute map serves as the headers.
     */
    private fun startSubscriber(topic: String, subscription: String) {
        val subscriber =
            client.subscriber(subscription) { message: PubsubMessage, consumer: AckReplyConsumer ->
                consumer.ack()
                val body = message.data.toStringUtf8()
                val headers = message.attributesMap
                onMessageReceived(topic, body, headers)
            }

        // Stored before starting so that stopSubscribers also reaches a subscriber whose start
        // threw.
        subscribers[topic] = subscriber
        try {
            subscriber.startAsync().awaitRunning()
            System.out.printf("$MOCK_TAG Listening for messages on subscription: %s:\n", subscription)
        } catch (e: Throwable) {
            println("Exception for ${subscription}: ${e.message}")
            subscriber.stopAsync()
        }
    }

    /**
     * One deletion per entry in topics, using the same naming scheme as creation.
     */
    private fun deleteSubscriptions() {
        getLogger().log("Deleting subscriptions...")
        topics.forEach { topic ->
            val subscriptionName = "ralraro-subscription-${topic}"
            client.deleteSubscription(subscriptionName)
        }
    }

    /**
     * Stops and awaits each subscriber in turn; an error on one is logged and the loop continues
     * with the next.
     */
    private fun stopSubscribers() {
        subscribers.forEach { (topic, subscriber) ->
            try {
                getLogger().log("Stopping subscriber for topic: $topic...")
                subscriber.stopAsync()
                subscriber.awaitTerminated()
                getLogger().log("Subscriber stopped for topic: $topic...")
            } catch (e: Throwable) {
                getLogger().log("Error stopping subscriber for topic: $topic: ${e.message}")
            }
        }
    }

    private fun onMessageReceived(topic: String, payload: String, headers: Map<String, String>) {
        val message = GooglePubSubMessage(topic, payload, headers)
        val printedMessage = client.prettyPrintedMessage(payload, headers)
        getLogger().log("$MOCK_TAG Ralraro received a message on topic: $topic: $printedMessage")
        processMessage(message)
    }


    /**
     * Looks up the PUBLISH schema first and falls back to SUBSCRIBE, so a topic defined for only
     * one direction is still validated. With neither, the message is printed and dropped without
     * being recorded. A parse or match failure goes to messageErrors with its report. Success adds
     * the message to acceptedMessages and messageHistory and increments the topic's count.
     */
    private fun processMessage(message: GooglePubSubMessage) {
        val (contractMessagePattern, contractResolver) =
            features.mapNotNull {
                it.findMessagePatternAndResolver(message.topic, OperationType.PUBLISH.toString())
            }.firstOrNull() ?: features.mapNotNull {
                it.findMessagePatternAndResolver(message.topic, OperationType.SUBSCRIBE.toString())
            }.firstOrNull() ?: run {
                println("Could not find a message schema for topic ${message.topic}")
                return
            }


        val payload = message.payload
        val headers = ObjectMapper().writeValueAsString(message.headers)
        val messageData = MessageData(payload, headers)

        val messageValue = try {
            contractMessagePattern.parse(messageData, contractResolver)
        } catch (e: Throwable) {
            println("Error parsing message: $message")
            println(Utilities.exceptionCauseMessage(e))
            messageErrors.add(GooglePubSubMessageError(message, Utilities.exceptionCauseMessage(e)))
            return
        }

        val result = contractMessagePattern.matches(messageValue, contractResolver).breadCrumb(message.topic)

        if (result is Result.Failure) {
            println("Error validating message: $message")
            println(result.reportString())
            messageErrors.add(GooglePubSubMessageError(message, result.reportString()))
            return
        }

        acceptedMessages.add(message)
        messageHistory.add(message)

        incrementReceivedCount(message.topic)
    }

    /**
     * Called from subscriber threads. Locking the instance keeps this read-increment-write on a
     * plain map consistent with the copy taken in verifyExpectations.
     */
    @Synchronized
    private fun incrementReceivedCount(topic: String) {
        receivedCounts[topic] = (receivedCounts[topic] ?: 0) + 1
    }

    /**
     * Creates every topic key of every feature's channel patterns.
     */
    private fun createTopics() {
        channelPatterns.forEach {
            it.keys.forEach { topic ->
                client.createTopic(topic)
            }
        }
    }

    /**
     * Kotlin initializes properties in declaration order, so this must stay above validMessages,
     * which refers to this same list.
     */
    private val acceptedMessages = CopyOnWriteArrayList<GooglePubSubMessage>()

    fun printState() {
        println("Message History")
        messageHistory.forEach(::println)
        println()
        println("Valid Messages")
        validMessages.forEach(::println)
        println()
        println("Invalid Messages")
        invalidMessages.forEach(::println)
    }

    /**
     * Empties the recorded messages, the errors and both count maps, including the registered
     * expectations.
     */
    fun clearState() {
        messageHistory.clear()
        acceptedMessages.clear()
        messageErrors.clear()
        receivedCounts.clear()
        expectedCounts.clear()
    }

    /**
     * A read-only view of the same list object, so it reflects later additions and clearState.
     */
    val validMessages: List<GooglePubSubMessage> = acceptedMessages

    val invalidMessages: List<GooglePubSubMessageError> = messageErrors

    /**
     * Waits on messageHistory's size, which counts accepted messages across all topics together,
     * and returns silently on timeout. An expectedCount of 0 returns at once.
     */
    fun awaitMessages(expectedCount: Int = 1, maxWaitMillis: Int = 10000) {

        getLogger().log("$TEST_TAG Awaiting messages...")

        var waitMillis = 0

        while (messageHistory.size < expectedCount && waitMillis < maxWaitMillis) {
            Thread.sleep(100)
            waitMillis += 100
        }
    }

    /**
     * Topic names are matched exactly against the channel pattern keys of all features.
     */
    private fun validateExpectations(expectations: List<Expectation>) {
        val allowedTopics = channelPatterns.flatMap { it.keys }
        val invalidTopics = expectations.map { it.topic }.filter { it !in allowedTopics }

        if (invalidTopics.isNotEmpty()) {
            // For example, unknown topics a and b are reported as ("a", "b").
            throw ContractException("The following topics: (${invalidTopics.joinToString { """"$it"""" }}) were not found in any specification")
        }
    }

    /**
     * Waits until the sum of all expected counts has arrived or maxWaitMillis passes. It then
     * hands the expected counts, a locked copy of the received counts and the invalid messages to
     * Verifier.
     */
    fun verifyExpectations(maxWaitMillis: Int = 10000): VerificationResult {
        awaitMessages(expectedCounts.values.sum(), maxWaitMillis)
        return Verifier(expectedCounts, synchronized(this) { receivedCounts.toMap() }, invalidMessages).result()
    }

    private fun isEmulatorHost(): Boolean {
        return System.getenv("PUBSUB_EMULATOR_HOST") != null
    }

    companion object {
        /**
         * Specification files that throw ContractException are printed and skipped, so one bad
         * file does not stop the others from loading. Each remaining specification becomes a
         * feature, which parameterizeChannelPatterns expands with the parameter maps.
         */
        @JvmStatic
        fun fromAsyncAPIFiles(
            specFiles: List<String>,
            projectId: String,
            timeoutMillis: Int = 10000,
            parameterMaps: List<Map<String, String>> = emptyList()
        ): GooglePubSubMockV2 {
            val asyncAPISpecifications = specFiles.mapNotNull {
                try {
                    AsyncApiSpecification(it)
                } catch (e: ContractException) {
                    println(e.errorMessage)
                    null
                }
            }

            val features = asyncAPISpecifications.map { it.toAsyncFeature() }
            val parameterizedFeatures = mutableListOf<AsyncFeature>()

            for (feature in features) {
                parameterizedFeatures.addAll(feature.parameterizeChannelPatterns(parameterMaps))
            }

            return GooglePubSubMockV2(parameterizedFeatures, projectId, timeoutMillis)
        }

        @JvmStatic
        fun connectWithBroker(
            projectId: String,
            timeoutMillis: Int = 10000,
            parameterMaps: List<Map<String, String>> = emptyList()
        ): GooglePubSubMockV2 {
            // Takes contract paths from each source's testContracts, then starts at once with
            // topic creation.
            val googlePubSubMock = create(projectId, timeoutMillis, parameterMaps) { it.testContracts }
            googlePubSubMock.start(shouldCreateTopics = true)
            return googlePubSubMock
        }

        @JvmStatic
        fun create(
            projectId: String,
            timeoutMillis: Int = 10000,
            parameterMaps: List<Map<String, String>> = emptyList(),
            sourceToPaths: (ContractSource) -> List<String>
        ): GooglePubSubMockV2 {
            // Passes configFileName and ".ralraro" to Utilities.contractFilePathsFrom and keeps
            // only each entry's path. It builds the mock from those files without starting it.
            getLogger().debug("No contractPaths specified. Using configuration file named ralraro.json")

            return Utilities.contractFilePathsFrom(configFileName, ".ralraro", sourceToPaths).map { contractPath ->
                contractPath.path
            }.let { specWithExamples ->
                fromAsyncAPIFiles(
                    specWithExamples,
                    projectId,
                    timeoutMillis,
                    parameterMaps
                )
            }
        }
    }
}
