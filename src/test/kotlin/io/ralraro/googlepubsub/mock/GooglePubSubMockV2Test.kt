/*
 * Tests version 2 AsyncAPI specs, from the channel model to live traffic. AsyncApiSpecification
 * reads orders-v2.yaml, and toAsyncFeature gives channel patterns with their operations and
 * examples. parameterizeChannelPatterns fills in or removes the {placeholders} in channel names.
 * The mock built by fromAsyncAPIFiles receives on the filled-in names, checks each message against
 * its operation's pattern, and counts the valid ones against expectations.
 */
package io.ralraro.googlepubsub.mock

import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.googlepubsub.mock.model.Expectation
import io.ralraro.googlepubsub.mock.model.MessageData
import io.ralraro.googlepubsub.mock.spec.AsyncApiSpecification
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.nio.file.Files

class GooglePubSubMockV2Test {
    private val spec = resourcePath("/specs/orders-v2.yaml")

    @Test
    fun `a version 2 spec's parameterized channel is mocked, and its messages are checked and counted`() {
        val projectId = StandIn.newProject()
        val client = GooglePubSubClient(projectId)
        // The override turns "orders.{region}" into the topic orders.eu, which is the name used
        // both to publish and to expect.
        val mock = GooglePubSubMock.fromAsyncAPIFiles(listOf(spec), projectId, overrides = listOf(mapOf("region" to "eu"))) as GooglePubSubMockV2
        mock.start(true)

        client.publish("orders.eu", """{"id": 1, "lines": [{"sku": "pen", "quantity": 2}]}""")
        // This line lacks sku, so the message is invalid and only the first message counts toward
        // the expectation. Its error path starts with the topic name.
        client.publish("orders.eu", """{"id": 2, "lines": [{"quantity": 2}]}""")
        client.stopEmulatorChannel()
        mock.addExpectations(listOf(Expectation("orders.eu", 1)))
        val result = mock.stop(5000)

        assertTrue(result.success, result.errors.toString())
        assertTrue(mock.invalidMessages.single().errorMessage.contains(">> orders.eu.PAYLOAD.lines.[0].sku"), mock.invalidMessages.toString())
    }

    @Test
    fun `parameter values are checked against their schema, and placeholders without a value are dropped`() {
        val feature = AsyncApiSpecification(spec).toAsyncFeature()

        assertThrows<ContractException> { feature.parameterizeChannelPatterns(listOf(mapOf("region" to "asia"))) }
        // With no values given, a placeholder drops out together with its dot, so orders.{region}
        // becomes orders.
        assertEquals(setOf("orders", "order-requests", "order-status"), feature.parameterizeChannelPatterns(emptyList()).single().channelPatterns.keys)
        val adjacent = feature.copy(channelPatterns = mapOf("orders.{region}.{zone}.new" to feature.channelPatterns.getValue("orders.{region}")))
        // Adjacent placeholders both drop out: orders.{region}.{zone}.new becomes orders.new.
        assertEquals(setOf("orders.new"), adjacent.parameterizeChannelPatterns(emptyList()).single().channelPatterns.keys)
    }

    @Test
    fun `version 2 messages become payload and header patterns, with their examples`() {
        val feature = AsyncApiSpecification(spec).toAsyncFeature()
        // Finds the pattern of a channel's publish or subscribe operation, then parses the payload
        // and header text and matches the result.
        fun check(channel: String, operation: String, payload: String, headers: String = ""): Result {
            val (pattern, resolver) = feature.findMessagePatternAndResolver(channel, operation)!!
            return pattern.matches(pattern.parse(MessageData(payload, headers), resolver), resolver)
        }

        assertTrue(check("orders.{region}", "publish", """{"id": 1, "lines": [], "note": null}""") is Result.Success)
        assertTrue(check("orders.{region}", "publish", """{"id": 1}""").reportString().contains(">> PAYLOAD.lines"))
        // The order-status headers carry orderId as the text "3". LOST is outside the allowed
        // statuses.
        assertTrue(check("order-status", "subscribe", """{"status": "ACCEPTED"}""", """{"orderId": "3"}""") is Result.Success)
        assertTrue(check("order-status", "subscribe", """{"status": "LOST"}""", """{"orderId": "3"}""").reportString().contains(">> PAYLOAD.status"))
        assertEquals("small", feature.channelPatterns.getValue("orders.{region}").operationPatterns.getValue("publish").examples.single().name)
        // The version 2 reader refuses a version 3 spec.
        assertThrows<ContractException> { AsyncApiSpecification(resourcePath("/specs/orders-v3.yaml")) }
    }

    @Test
    fun `example files become scenarios, and one that breaks the schema is refused`() {
        val example = File(resourcePath("/examples/v2/order-status.json")).readText()
        val dir = Files.createTempDirectory("examples").toFile()
        dir.resolve("order-status.json").writeText(example)

        val tests = withProperty("EXAMPLES_DIR", dir.path) { AsyncApiSpecification(spec).toAsyncFeature() }.generateContractTests()
        // The file is broken only after the tests exist, so their names stand. Reading the same
        // directory again is refused.
        dir.resolve("order-status.json").writeText(example.replace("ACCEPTED", "LOST"))

        // The example on order-status pairs a send on order-requests with the reply it expects on
        // order-status.
        assertEquals(listOf("ORDER_STATUS: SEND | order-requests, RECEIVE | order-status"), tests.map { it.testName })
        assertThrows<ContractException> { withProperty("EXAMPLES_DIR", dir.path) { AsyncApiSpecification(spec).toAsyncFeature() } }
    }
}
