/*
 * Base for contract tests that run against an AsyncTestExecutor and return a result.
 */
package io.ralraro.googlepubsub.mock

abstract class AsyncContractTest {
    abstract fun execute(executor: AsyncTestExecutor): ContractTestResult
    abstract val testName: String
}
