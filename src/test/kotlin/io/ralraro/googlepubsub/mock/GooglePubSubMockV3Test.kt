package io.ralraro.googlepubsub.mock

import io.ralraro.core.pattern.ContractException
import io.ralraro.googlepubsub.mock.model.Expectation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

class GooglePubSubMockV3Test {
    private val projectId = StandIn.newProject()
    private val client = GooglePubSubClient(projectId)
    private val spec = resourcePath("/specs/orders-v3.yaml")
    private val order = """{"id":10,"items":[{"name":"pen","quantity":2}]}"""
    private val headers = mapOf("orderCorrelationId" to "12345")

    @AfterEach
    fun closeClient() = client.stopEmulatorChannel()

    private fun startedMock() = (GooglePubSubMock.fromAsyncAPIFiles(listOf(spec), projectId) as GooglePubSubMockV3).also { it.start(true) }

    @Test
    fun `published messages are checked against the schema and counted against expectations`() {
        val mock = startedMock()
        // A string id breaks the schema and "not json" cannot be parsed. Both are kept as invalid,
        // and neither counts toward the expectation.
        client.publish("place-order", """{"id":"ten","items":[]}""", headers)
        client.publish("place-order", "not json", headers)
        client.publish("place-order", order, headers)
        mock.addExpectations(listOf(Expectation("place-order", 1)))

        val started = System.currentTimeMillis()
        // stop returns once the expected count is in, well inside the 10000 ms limit; the check
        // below allows 5000 ms.
        val result = mock.stop(10000)

        assertTrue(result.success, result.errors.toString())
        assertTrue(System.currentTimeMillis() - started < 5000, "stop waits only until the expected messages are in")
        assertEquals(setOf("""{"id":"ten","items":[]}""", "not json"), mock.invalidMessages.map { it.googlePubSubMessage.payload }.toSet())
        assertTrue(mock.invalidMessages.any { it.errorMessage.contains(">> place-order.PAYLOAD.id") }, mock.invalidMessages.toString())
    }

    @Test
    fun `a count that is not met fails the verification, and an unknown topic can't be expected`() {
        val mock = startedMock()
        client.publish("place-order", order, headers)
        mock.addExpectations(listOf(Expectation("place-order", 2)))
        assertThrows<ContractException> { mock.addExpectations(listOf(Expectation("unknown-topic", 1))) }

        // Only one of the two expected messages arrives, so stop waits out the 1500 ms and then
        // reports the shortfall.
        val result = mock.stop(1500)

        assertEquals(listOf("Expected 2 messages on topic: place-order, but received 1 message"), result.errors)
    }

    @Test
    fun `the mock replies from the examples when asked to`() {
        // The property stays set through stop while the mock answers the order from the spec's
        // examples. Its reply on order-accepted meets the second expectation.
        val result = withProperty(ENABLE_REPLY_FROM_MOCK, "true") {
            val mock = startedMock()
            client.publish("place-order", order, headers)
            mock.addExpectations(listOf(Expectation("place-order", 1), Expectation("order-accepted", 1)))
            mock.stop(5000)
        }

        assertTrue(result.success, result.errors.toString())
    }

    @Test
    fun `printState lists the messages and clearState empties them`() {
        val mock = startedMock()
        client.publish("place-order", order, headers)
        // Waits for the one message, so printState has something to print.
        mock.awaitMessages(1, 5000)

        val output = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(output))
        // System.out is restored in finally, so a failing printState does not leave later output
        // captured.
        try { mock.printState() } finally { System.setOut(console) }
        mock.clearState()
        val result = mock.stop(100)

        assertEquals(2, output.toString().lines().count { it.contains("topic=place-order") }, output.toString())
        assertTrue(mock.validMessages.isEmpty())
        // No expectation was ever added, so stop fails the verification with this error.
        assertEquals(listOf("Verification error: No expectations were set for verification."), result.errors)
    }

    @Test
    fun `channel parameters fill in the channel addresses, and placeholders without a value drop out`() {
        val parameterized = File.createTempFile("orders", ".yaml").apply {
            writeText(File(spec).readText().replace("address: place-order", "address: place-order.{zone}.{shard}.{region}"))
        }

        // Only region has a value, so zone and shard drop out with their dots and the topic
        // becomes place-order.eu.
        val mock = GooglePubSubMockV3.fromAsyncAPIFiles(listOf(parameterized.path), projectId, 100, listOf(mapOf("region" to "eu")))
        mock.start(true)
        client.publish("place-order.eu", order, headers)
        mock.addExpectations(listOf(Expectation("place-order.eu", 1)))

        val result = mock.stop(5000)
        assertTrue(result.success, result.errors.toString())
    }
}
