// Stand-in for the Pub/Sub service and its emulator, which can't be had here: an in-memory server of the
// Pub/Sub gRPC API, plaintext on localhost, holding only what GooglePubSubClient's calls reach.
package pubsub.standin

import com.google.protobuf.Empty
import com.google.protobuf.Timestamp
import com.google.pubsub.v1.AcknowledgeRequest
import com.google.pubsub.v1.DeleteSubscriptionRequest
import com.google.pubsub.v1.DeleteTopicRequest
import com.google.pubsub.v1.ListSubscriptionsRequest
import com.google.pubsub.v1.ListSubscriptionsResponse
import com.google.pubsub.v1.ModifyAckDeadlineRequest
import com.google.pubsub.v1.PublishRequest
import com.google.pubsub.v1.PublishResponse
import com.google.pubsub.v1.PublisherGrpc
import com.google.pubsub.v1.PubsubMessage
import com.google.pubsub.v1.ReceivedMessage
import com.google.pubsub.v1.StreamingPullRequest
import com.google.pubsub.v1.StreamingPullResponse
import com.google.pubsub.v1.Subscription
import com.google.pubsub.v1.SubscriberGrpc
import com.google.pubsub.v1.Topic
import io.grpc.Server
import io.grpc.Status
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.stub.StreamObserver
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicLong

/**
 * A subscription's undelivered messages, the messages awaiting their ack, and its open streams.
 */
private class SubscriptionState(val subscription: Subscription) {
    val pending = ArrayDeque<PubsubMessage>()
    /**
     * Messages stay here until acked or given a zero deadline. Unlike Pub/Sub, no ack deadline
     * ever expires, so an unacked message is never redelivered on its own, and nonzero deadlines
     * change nothing.
     */
    val outstanding = mutableMapOf<String, PubsubMessage>()
    val streams = mutableListOf<StreamObserver<StreamingPullResponse>>()
}

class PubSubStandIn {
    private val topics = mutableMapOf<String, Topic>()
    private val subscriptions = mutableMapOf<String, SubscriptionState>()
    private val ids = AtomicLong()
    private val lock = Any()

    private fun <T> StreamObserver<T>.reply(value: T) {
        onNext(value)
        onCompleted()
    }

    private fun <T> StreamObserver<T>.fail(status: Status, description: String) =
        onError(status.withDescription(description).asRuntimeException())

    /** Hands a subscription's pending messages to its first open stream. Called under the lock. */
    private fun deliver(state: SubscriptionState) {
        // Only a subscription's first open stream gets messages here, unlike Pub/Sub, which
        // spreads them across all of a subscription's streams. The flow-control limits in stream
        // requests are ignored too.
        val stream = state.streams.firstOrNull() ?: return
        if (state.pending.isEmpty()) return
        val received = generateSequence { state.pending.removeFirstOrNull() }.map { message ->
            val ackId = "ack-${ids.incrementAndGet()}"
            state.outstanding[ackId] = message
            ReceivedMessage.newBuilder().setAckId(ackId).setMessage(message).build()
        }.toList()
        stream.onNext(StreamingPullResponse.newBuilder().addAllReceivedMessages(received).build())
    }

    private fun acknowledge(subscription: String, ackIds: List<String>) = synchronized(lock) {
        subscriptions[subscription]?.outstanding?.keys?.removeAll(ackIds.toSet())
    }

    /** A deadline of zero hands the messages back for redelivery. */
    private fun modifyAckDeadline(subscription: String, ackIds: List<String>, seconds: List<Int>) = synchronized(lock) {
        val state = subscriptions[subscription] ?: return@synchronized
        ackIds.zip(seconds).filter { it.second == 0 }.forEach { (ackId, _) ->
            state.outstanding.remove(ackId)?.let { state.pending.addLast(it) }
        }
        deliver(state)
    }

    private val publisher = object : PublisherGrpc.PublisherImplBase() {
        override fun createTopic(request: Topic, responseObserver: StreamObserver<Topic>) = synchronized(lock) {
            // Topic and subscription names aren't checked for the projects/…/topics/… form here,
            // unlike Pub/Sub, which rejects malformed names with INVALID_ARGUMENT.
            if (request.name in topics) return@synchronized responseObserver.fail(Status.ALREADY_EXISTS, "Topic already exists")
            topics[request.name] = request
            responseObserver.reply(request)
        }

        override fun deleteTopic(request: DeleteTopicRequest, responseObserver: StreamObserver<Empty>) = synchronized(lock) {
            topics.remove(request.topic) ?: return@synchronized responseObserver.fail(Status.NOT_FOUND, "Topic not found")
            responseObserver.reply(Empty.getDefaultInstance())
        }

        override fun publish(request: PublishRequest, responseObserver: StreamObserver<PublishResponse>) = synchronized(lock) {
            if (request.topic !in topics) return@synchronized responseObserver.fail(Status.NOT_FOUND, "Topic not found")
            val now = System.currentTimeMillis()
            // Nothing here checks that a message has data or attributes, unlike Pub/Sub, which
            // rejects an empty message with INVALID_ARGUMENT.
            val messages = request.messagesList.map {
                it.toBuilder().setMessageId(ids.incrementAndGet().toString())
                    .setPublishTime(Timestamp.newBuilder().setSeconds(now / 1000).setNanos((now % 1000).toInt() * 1_000_000))
                    .build()
            }
            subscriptions.values.filter { it.subscription.topic == request.topic }.forEach { state ->
                state.pending.addAll(messages)
                deliver(state)
            }
            responseObserver.reply(PublishResponse.newBuilder().addAllMessageIds(messages.map { it.messageId }).build())
        }
    }

    private val subscriber = object : SubscriberGrpc.SubscriberImplBase() {
        override fun createSubscription(request: Subscription, responseObserver: StreamObserver<Subscription>) = synchronized(lock) {
            when {
                request.topic !in topics -> responseObserver.fail(Status.NOT_FOUND, "Topic not found")
                request.name in subscriptions -> responseObserver.fail(Status.ALREADY_EXISTS, "Subscription already exists")
                else -> {
                    subscriptions[request.name] = SubscriptionState(request)
                    responseObserver.reply(request)
                }
            }
        }

        override fun listSubscriptions(request: ListSubscriptionsRequest, responseObserver: StreamObserver<ListSubscriptionsResponse>) = synchronized(lock) {
            val inProject = subscriptions.values.map { it.subscription }.filter { it.name.startsWith("${request.project}/") }
            responseObserver.reply(ListSubscriptionsResponse.newBuilder().addAllSubscriptions(inProject).build())
        }

        override fun deleteSubscription(request: DeleteSubscriptionRequest, responseObserver: StreamObserver<Empty>) = synchronized(lock) {
            val state = subscriptions.remove(request.subscription)
                ?: return@synchronized responseObserver.fail(Status.NOT_FOUND, "Subscription not found")
            state.streams.forEach { it.fail(Status.NOT_FOUND, "Subscription deleted") }
            responseObserver.reply(Empty.getDefaultInstance())
        }

        override fun acknowledge(request: AcknowledgeRequest, responseObserver: StreamObserver<Empty>) {
            acknowledge(request.subscription, request.ackIdsList)
            responseObserver.reply(Empty.getDefaultInstance())
        }

        override fun modifyAckDeadline(request: ModifyAckDeadlineRequest, responseObserver: StreamObserver<Empty>) {
            modifyAckDeadline(request.subscription, request.ackIdsList, request.ackIdsList.map { request.ackDeadlineSeconds })
            responseObserver.reply(Empty.getDefaultInstance())
        }

        /** The first request names the subscription; later ones carry acks and deadline changes. */
        override fun streamingPull(responseObserver: StreamObserver<StreamingPullResponse>): StreamObserver<StreamingPullRequest> =
            object : StreamObserver<StreamingPullRequest> {
                private var subscription: String? = null

                override fun onNext(request: StreamingPullRequest) {
                    val name = subscription ?: request.subscription.also { name ->
                        synchronized(lock) {
                            val state = subscriptions[name]
                                ?: return responseObserver.fail(Status.NOT_FOUND, "Subscription not found")
                            subscription = name
                            state.streams.add(responseObserver)
                            deliver(state)
                        }
                    }
                    acknowledge(name, request.ackIdsList)
                    modifyAckDeadline(name, request.modifyDeadlineAckIdsList, request.modifyDeadlineSecondsList)
                }

                override fun onError(t: Throwable) {
                    close()
                }

                override fun onCompleted() {
                    close()
                    responseObserver.onCompleted()
                }

                private fun close() {
                    synchronized(lock) { subscriptions[subscription]?.streams?.remove(responseObserver) }
                }
            }
    }

    fun start(port: Int): Server =
        NettyServerBuilder.forAddress(InetSocketAddress("localhost", port))
            .addService(publisher)
            .addService(subscriber)
            .build()
            .start()
}

/** Starts the stand-in on the port given as the first argument, 8085 by default. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8085
    val server = PubSubStandIn().start(port)
    println("Pub/Sub stand-in listening on localhost:$port; set PUBSUB_EMULATOR_HOST=localhost:$port")
    server.awaitTermination()
}
