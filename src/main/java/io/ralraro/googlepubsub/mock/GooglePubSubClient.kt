/*
 * Wraps the Google Pub/Sub topic admin, subscription admin, publisher and subscriber clients for
 * one project, so callers can create and delete topics and subscriptions, publish messages and
 * build subscribers. The emulator host is read once, when the object is built. If it is set, one
 * plaintext gRPC channel is built and shared by every client the private factories create, and
 * those clients use no credentials. Otherwise the library defaults are used. Admin clients and
 * publishers are created for each call and closed or shut down before it returns, while the shared
 * channel lives until stopEmulatorChannel is called.
 */
package io.ralraro.googlepubsub.mock

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.google.api.core.ApiFuture
import com.google.api.gax.core.NoCredentialsProvider
import com.google.api.gax.grpc.GrpcTransportChannel
import com.google.api.gax.rpc.FixedTransportChannelProvider
import com.google.cloud.pubsub.v1.AckReplyConsumer
import com.google.cloud.pubsub.v1.Publisher
import com.google.cloud.pubsub.v1.Subscriber
import com.google.cloud.pubsub.v1.SubscriptionAdminClient
import com.google.cloud.pubsub.v1.SubscriptionAdminSettings
import com.google.cloud.pubsub.v1.TopicAdminClient
import com.google.cloud.pubsub.v1.TopicAdminSettings
import com.google.protobuf.ByteString
import com.google.pubsub.v1.ProjectName
import com.google.pubsub.v1.ProjectSubscriptionName
import com.google.pubsub.v1.PubsubMessage
import com.google.pubsub.v1.Subscription
import com.google.pubsub.v1.TopicName
import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.parsedJSON
import java.util.concurrent.TimeUnit

class GooglePubSubClient(private val projectId: String) {
    private val emulatorHost: String? = System.getenv("PUBSUB_EMULATOR_HOST")
    /**
     * The channel is built once here and reused by every later client, so it must outlive them
     * all; it sends plaintext without TLS.
     */
    private val emulatorChannel: ManagedChannel? = if (emulatorHost != null) ManagedChannelBuilder.forTarget(emulatorHost).usePlaintext().build() else null
    private val objectMapper = ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT)

    fun createTopic(topic: String) {
        // Any exception, including one thrown by the admin client, is printed and swallowed, so
        // the caller never sees the failure.
        runCatching {
            createTopicAdminClient().use { topicAdminClient ->
                val topicName = TopicName.of(projectId, topic)
                topicAdminClient.createTopic(topicName)
            }
        }.onFailure { error ->
            println("Error creating topic: ${error.message}")
        }
    }

    fun deleteTopic(topic: String) {
        runCatching {
            // This gives the full resource path as a string; for example, project "p" and topic
            // "t" give "projects/p/topics/t".
            val topicName = TopicName.format(projectId, topic)
            createTopicAdminClient().use { topicAdminClient ->
                println("Deleting topic: $topicName")
                topicAdminClient.deleteTopic(topicName)
            }
        }.onFailure { error ->
            println("Error deleting topic: ${error.message}")
        }
    }

    fun createPullSubscription(topic: String, subscription: String) {
        // Unlike the topic methods, nothing is caught here, so admin-client errors reach the
        // caller.
        createSubscriptionAdminClient().use { subscriptionAdminClient ->
            val existingSubscriptions = subscriptionAdminClient
                .listSubscriptions(ProjectName.format(projectId))
                .iterateAll()

            // listSubscriptions yields full resource names, so this check only matches when
            // subscription is passed as a full path such as "projects/p/subscriptions/s", which
            // setName also takes as given.
            val subscriptionExist = existingSubscriptions.any { it.name == subscription }

            if (!subscriptionExist) {
                val newSubscription = subscriptionAdminClient.createSubscription(
                    Subscription.newBuilder()
                        .setName(subscription)
                        .setTopic(topic)
                        .build()
                )
                logger.log("$TEST_TAG Subscription created: ${newSubscription.name}")
            } else {
                logger.log("$TEST_TAG Subscription already exists")
            }
        }
    }

    fun deleteSubscription(subscription: String) {
        // Here subscription is a short id that is expanded to the full path, unlike in
        // createPullSubscription.
        val projectSubscriptionName = ProjectSubscriptionName.format(projectId, subscription)
        createSubscriptionAdminClient().use { subscriptionAdminClient ->
            try {
                subscriptionAdminClient.deleteSubscription(projectSubscriptionName)
                println("Subscription $subscription deleted.")
            } catch (error: Exception) {
                println("Error deleting subscription: ${error.message}")
            }
        }
    }

    fun publish(topic: String, body: String, attributes: Map<String, String> = emptyMap()) {
        val topicName = TopicName.of(projectId, topic)
        // A new publisher is built for every message and torn down in the finally block.
        val publisher: Publisher = createPublisher(topicName)

        try {
            val pubsubMessage = PubsubMessage.newBuilder()
                .setData(ByteString.copyFromUtf8(body))
                .putAllAttributes(attributes)
                .build()

            val messageIdFuture: ApiFuture<String> = publisher.publish(pubsubMessage)
            // This blocks until the server assigns an id; a failed publish throws from get and
            // leaves publish after the finally block runs.
            val messageId = messageIdFuture.get()
            logger.log("$TEST_TAG Ralraro has published a message with ID: $messageId on topic: $topic: ${prettyPrintedMessage(body, attributes)}")
        } finally {
            // The finally block shuts the publisher down even when publishing fails, then waits at
            // most one minute for it to finish.
            publisher.shutdown()
            publisher.awaitTermination(1, TimeUnit.MINUTES)
        }
    }

    fun prettyPrintedMessage(body: String, attributes: Map<String, String>): String {
        return buildString {
            append(System.lineSeparator())
            // A body that is not JSON is shown as it is.
            append("Data: ${runCatching { parsedJSON(body).toStringLiteral() }.getOrDefault(body)}")
            append(System.lineSeparator())
            // The objectMapper has INDENT_OUTPUT enabled, so attributes are written as indented
            // JSON.
            append("Attributes: ${objectMapper.writeValueAsString(attributes)}")
            append(System.lineSeparator())
        }
    }

    private fun createTopicAdminClient(): TopicAdminClient =
        emulatorChannel?.let {
            val topicAdminClientSettings = TopicAdminSettings.newBuilder()
                .setTransportChannelProvider(
                    FixedTransportChannelProvider.create(GrpcTransportChannel.create(it))
                )
                .setCredentialsProvider(NoCredentialsProvider.create())
                .build()
            TopicAdminClient.create(topicAdminClientSettings)
        } ?: TopicAdminClient.create()

    private fun createSubscriptionAdminClient(): SubscriptionAdminClient =
        emulatorChannel?.let {
            val subscriptionAdminClientSettings = SubscriptionAdminSettings.newBuilder()
                .setTransportChannelProvider(FixedTransportChannelProvider.create(GrpcTransportChannel.create(it)))
                .setCredentialsProvider(NoCredentialsProvider.create())
                .build()
            SubscriptionAdminClient.create(subscriptionAdminClientSettings)
        } ?: SubscriptionAdminClient.create()

    private fun createPublisher(topicName: TopicName): Publisher =
        emulatorChannel?.let {
            Publisher
                .newBuilder(topicName)
                .setChannelProvider(FixedTransportChannelProvider.create(GrpcTransportChannel.create(it)))
                .setCredentialsProvider(NoCredentialsProvider.create())
                .build()
        } ?: Publisher.newBuilder(topicName).build()

    /**
     * The subscriber is returned unstarted; the caller must start and stop it, and the handler
     * must ack or nack each message through the consumer.
     */
    fun subscriber(subscription: String, handler: (PubsubMessage, AckReplyConsumer) -> Unit): Subscriber {
        return emulatorChannel?.let {
            Subscriber
                .newBuilder(subscription) { message: PubsubMessage, consumer: AckReplyConsumer -> handler(message, consumer) }
                .setChannelProvider(FixedTransportChannelProvider.create(GrpcTransportChannel.create(it)))
                .setCredentialsProvider(NoCredentialsProvider.create())
                .build()
        } ?: Subscriber
            .newBuilder(subscription) { message: PubsubMessage, consumer: AckReplyConsumer -> handler(message, consumer) }
            .build()
    }

    fun stopEmulatorChannel() {
        // The shutdown does not wait for termination; after it, calls from clients built on the
        // emulator channel are rejected.
        emulatorChannel?.shutdown()
    }
}
