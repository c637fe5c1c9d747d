package examples

import io.ralraro.googlepubsub.mock.GooglePubSubClient
import io.ralraro.googlepubsub.mock.GooglePubSubMock
import io.ralraro.googlepubsub.mock.model.Expectation

/**
 * Starts the mock on examples/orders.yaml, publishes one valid and one invalid order, and prints the
 * verification. Needs a Pub/Sub service or stand-in at PUBSUB_EMULATOR_HOST.
 */
fun main() {
    val projectId = "orders-example"
    val mock = GooglePubSubMock.fromAsyncAPIFiles(listOf("examples/orders.yaml"), projectId)
    mock.start(true)

    val client = GooglePubSubClient(projectId)
    client.publish("place-order", """{"id": 1, "quantity": 2}""")
    client.publish("place-order", """{"id": 2, "quantity": "two"}""")
    client.stopEmulatorChannel()

    mock.addExpectations(listOf(Expectation("place-order", 2)))
    val result = mock.stop(3000)
    println("Verification ${if (result.success) "passed" else "failed"}")
    result.errors.forEach { println("  $it") }
}
