/*
 * A scenario with no topics whose single generated test, named after the example, always fails
 * with an empty message.
 */
package io.ralraro.googlepubsub.mock

class FailureScenario(val exampleName: String): AsyncScenario() {
    override fun topics(): List<String> {
        return emptyList()
    }

    override fun generateTests(): List<AsyncContractTest> {
        return listOf(object: AsyncContractTest() {
            override val testName: String
                get() = exampleName

            override fun execute(executor: AsyncTestExecutor): ContractTestResult {
                // Reports failure without calling the executor.
                return ContractTestResult(false)
            }

        })
    }

}
