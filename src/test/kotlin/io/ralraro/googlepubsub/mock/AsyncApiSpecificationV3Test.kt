package io.ralraro.googlepubsub.mock

import io.ralraro.core.pattern.ContractException
import io.ralraro.googlepubsub.mock.spec.AsyncApiSpecificationV3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AsyncApiSpecificationV3Test {
    private val spec = javaClass.getResource("/specs/orders-v3.yaml")!!.readText()

    @Test
    fun `an inline request and reply example becomes one scenario with its topics`() {
        val feature = AsyncApiSpecificationV3.fromContent(spec).toFeature()

        val scenario = feature.generateContractTests().single()
        assertEquals(listOf("order-accepted", "place-order"), feature.topics())
        assertEquals("NEW_ORDER: SEND | place-order, RECEIVE | order-accepted", scenario.testName)
    }

    @Test
    fun `an inline example that breaks the schema is refused`() {
        val broken = spec.replace("status: ACCEPTED", "status: UNKNOWN")

        val error = assertThrows<ContractException> { AsyncApiSpecificationV3.fromContent(broken).toFeature() }
        assertEquals(true, error.errorMessage.contains("status"), error.errorMessage)
    }
}
