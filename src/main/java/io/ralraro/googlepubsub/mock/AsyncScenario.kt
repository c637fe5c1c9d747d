/*
 * Base for scenario kinds, each supplying its topics and generated contract tests.
 */
package io.ralraro.googlepubsub.mock

sealed class AsyncScenario {
    abstract fun topics(): List<String>
    abstract fun generateTests(): List<AsyncContractTest>
}

val newLine: String = System.lineSeparator()
