/*
 * Tests how a version 3 AsyncAPI spec becomes a feature: contract test scenarios from inline or
 * file examples, topic names, and message patterns per operation. Each test builds the feature
 * from orders-v3.yaml or shipments-v3.yaml, using fromContent or from and then toFeature. Example
 * files live in a fresh temporary directory that EXAMPLES_DIR names only inside a withProperty
 * block, so toFeature or fromAsyncAPIFiles has to run inside that block.
 */
package io.ralraro.googlepubsub.mock

import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.googlepubsub.mock.model.Expectation
import io.ralraro.googlepubsub.mock.model.MessageData
import io.ralraro.googlepubsub.mock.spec.AsyncApiSpecificationV3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.nio.file.Files

class AsyncApiSpecificationV3Test {
    private val spec = File(resourcePath("/specs/orders-v3.yaml")).readText()

    /**
     * Copies new-order.json into a new temporary directory, applies each replacement to the text
     * in turn, and returns the directory path.
     */
    private fun exampleDir(vararg replacements: Pair<String, String>): String = Files.createTempDirectory("examples").toFile().also { dir ->
        val example = File(resourcePath("/examples/v3/new-order.json")).readText()
        dir.resolve("new-order.json").writeText(replacements.fold(example) { text, (old, new) -> text.replace(old, new) })
    }.path

    @Test
    fun `an inline request and reply example becomes one scenario with its topics`() {
        val feature = AsyncApiSpecificationV3.fromContent(spec).toFeature()

        val scenario = feature.generateContractTests().single()
        assertEquals(listOf("order-accepted", "place-order"), feature.topics())
        assertEquals("NEW_ORDER: SEND | place-order, RECEIVE | order-accepted", scenario.testName)
    }

    @Test
    fun `an inline example that breaks the schema or the correlation is refused`() {
        val broken = spec.replace("status: ACCEPTED", "status: UNKNOWN")
        // replaceFirst changes only one correlation id, so the request and the reply no longer
        // share a value.
        val uncorrelated = spec.replaceFirst("orderCorrelationId: '12345'", "orderCorrelationId: '999'")

        val error = assertThrows<ContractException> { AsyncApiSpecificationV3.fromContent(broken).toFeature() }
        assertTrue(error.errorMessage.contains(">> PAYLOAD.status"), error.errorMessage)
        assertThrows<ContractException> { AsyncApiSpecificationV3.fromContent(uncorrelated).toFeature() }
    }

    @Test
    fun `example files become scenarios and inline examples can be turned off`() {
        // Both properties are set while toFeature runs. With inline examples turned off, only the
        // file's FILE_ORDER scenario is left.
        val feature = withProperty("LOAD_INLINE_EXAMPLES", "false") {
            withProperty("EXAMPLES_DIR", exampleDir()) { AsyncApiSpecificationV3.fromContent(spec).toFeature() }
        }

        assertEquals(listOf("FILE_ORDER: SEND | place-order, RECEIVE | order-accepted"), feature.generateContractTests().map { it.testName })
    }

    @Test
    fun `an example file that breaks the schema or the correlation makes fromAsyncAPIFiles skip the spec`() {
        // The first pair makes the request id a string. The second changes one correlation id in
        // the example from 777 to 1, so the two messages no longer pair.
        for (replacement in listOf("\"id\": 11, \"items\"" to "\"id\": \"x\", \"items\"", "\"777\"}, \"payload\": {\"id\": 11, \"status\"" to "\"1\"}, \"payload\": {\"id\": 11, \"status\"")) {
            val mock = withProperty("EXAMPLES_DIR", exampleDir(replacement)) {
                assertThrows<ContractException> { AsyncApiSpecificationV3.fromContent(spec).toFeature() }
                // Unlike toFeature, fromAsyncAPIFiles does not throw here; it leaves the refused
                // spec out of the mock.
                GooglePubSubMock.fromAsyncAPIFiles(listOf(resourcePath("/specs/orders-v3.yaml")), "skipped")
            }
            // No spec is loaded, so place-order is an unknown topic and the expectation is
            // refused.
            assertThrows<ContractException> { mock.addExpectations(listOf(Expectation("place-order", 1))) }
        }
    }

    @Test
    fun `an example file that is not in the format gives a test that fails under its name`() {
        // A file that lacks the example format still yields a test, named after the file without
        // .json.
        val dir = Files.createTempDirectory("examples").toFile().apply { resolve("odd.json").writeText("""{"topic": "place-order"}""") }

        val feature = withProperty("EXAMPLES_DIR", dir.path) { AsyncApiSpecificationV3.fromContent(spec).toFeature() }

        val test = feature.generateContractTests().single { it.testName == "odd" }
        // The failure only shows when the test runs; this mock has no specs and is never started.
        assertEquals(false, test.execute(GooglePubSubMockV3(emptyList(), "unused")).isSuccess)
    }

    @Test
    fun `a send operation's schema follows required and optional keys, refs, allOf, oneOf, nullable, enums and arrays`() {
        val feature = AsyncApiSpecificationV3.from(resourcePath("/specs/shipments-v3.yaml")).toFeature()
        val (pattern, resolver) = feature.findMessagePatternAndResolver("shipments", "send")!!
        assertNull(feature.findMessagePatternAndResolver("shipments", "receive"), "a send operation has no receive message")
        // Parses the payload alone, without headers, and matches the parsed value with the same
        // resolver.
        fun check(payload: String) = pattern.matches(pattern.parse(MessageData(payload), resolver), resolver)

        // The valid cases are carrier as an enum string or a number, a decimal or whole weight,
        // string tags, and eta either null or a string.
        val valid = listOf(
            """{"id": "p1", "carrier": "POST", "weight": 2.5}""",
            """{"id": "p1", "carrier": 7, "weight": 1, "tags": ["fragile"], "eta": null}""",
            """{"id": "p1", "carrier": "COURIER", "weight": 1, "eta": "tomorrow"}""",
        )
        // Each invalid payload maps to the path its report must name: a missing id or carrier, a
        // carrier outside the enum, a string weight, a number in tags, a number for eta, and an
        // undeclared key.
        val invalid = mapOf(
            """{"carrier": "POST", "weight": 1}""" to "PAYLOAD.id",
            """{"id": "p1", "weight": 1}""" to "PAYLOAD.carrier",
            """{"id": "p1", "carrier": "SHIP", "weight": 1}""" to "PAYLOAD.carrier",
            """{"id": "p1", "carrier": "POST", "weight": "1"}""" to "PAYLOAD.weight",
            """{"id": "p1", "carrier": "POST", "weight": 1, "tags": [3]}""" to "PAYLOAD.tags.[0]",
            """{"id": "p1", "carrier": "POST", "weight": 1, "eta": 5}""" to "PAYLOAD.eta",
            """{"id": "p1", "carrier": "POST", "weight": 1, "colour": "red"}""" to "PAYLOAD.colour",
        )

        valid.forEach { assertTrue(check(it) is Result.Success, "$it: ${check(it).reportString()}") }
        invalid.forEach { (payload, path) -> assertTrue(check(payload).reportString().contains(">> $path"), "$payload: ${check(payload).reportString()}") }
    }
}
