/*
 * Runs the mock the way a contract test run would: from the stub specs that ralraro.json names,
 * and by executing generated contract tests against mocks. The first test writes the specs and the
 * config into the working directory and leaves them there. The second test expects every generated
 * test, for both spec versions, to be refused by the licence check.
 */
package io.ralraro.googlepubsub.mock

import io.ralraro.googlepubsub.mock.model.Expectation
import io.ralraro.googlepubsub.mock.spec.AsyncApiSpecification
import io.ralraro.googlepubsub.mock.spec.AsyncApiSpecificationV3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File

class ContractTestsTest {
    @Test
    fun `connectWithBroker starts the mock on the stub specs that ralraro_json names`() {
        val projectId = StandIn.newProject()
        File("specs").mkdirs()
        File(resourcePath("/specs/orders-v3.yaml")).copyTo(File("specs/orders.yaml"), overwrite = true)
        // Only the stub list decides what is mocked. The test list names a file that does not
        // exist, and the mock still starts.
        File("ralraro.json").writeText("""{"sources": [{"test": ["specs/missing.yaml"], "stub": ["specs/orders.yaml"]}]}""")
        val client = GooglePubSubClient(projectId)

        // There is no start call, yet the messages published next are received, so
        // connectWithBroker starts the mock. The cast holds because the stub spec is version 3.
        val mock = GooglePubSubMock.connectWithBroker(projectId) as GooglePubSubMockV3
        client.publish("place-order", """{"id": 1, "items": []}""", mapOf("orderCorrelationId" to "1"))
        // This payload lacks items, so it is stored as invalid and not counted, and the
        // expectation of one message is met.
        client.publish("place-order", """{"id": 1}""", mapOf("orderCorrelationId" to "1"))
        client.stopEmulatorChannel()
        mock.addExpectations(listOf(Expectation("place-order", 1)))
        val result = mock.stop(5000)

        assertTrue(result.success, result.errors.toString())
        assertEquals(1, mock.invalidMessages.size)
    }

    @Test
    fun `contract tests from examples run through a mock and stop at the licence check`() {
        val v3Spec = resourcePath("/specs/orders-v3.yaml")
        val v2Spec = resourcePath("/specs/orders-v2.yaml")
        // The v2 examples load only while EXAMPLES_DIR is set, so the tests are generated inside
        // the block.
        val v2Tests = withProperty("EXAMPLES_DIR", File(resourcePath("/examples/v2")).path) {
            AsyncApiSpecification(v2Spec).toAsyncFeature().generateContractTests()
        }
        val features = listOf(
            AsyncApiSpecificationV3.from(v3Spec).toFeature().generateContractTests() to GooglePubSubMock.fromAsyncAPIFiles(listOf(v3Spec), "contract-tests"),
            v2Tests to GooglePubSubMock.fromAsyncAPIFiles(listOf(v2Spec), "contract-tests"),
        )

        features.forEach { (tests, mock) ->
            val refusal = assertThrows<IllegalStateException> { tests.single().execute(mock) }
            assertTrue(refusal.message!!.contains("No licence is held"), refusal.message)
        }
    }
}
