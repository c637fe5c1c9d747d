/*
 * Outcome of one contract test: a success flag plus a message, empty by default.
 */
package io.ralraro.googlepubsub.mock

data class ContractTestResult(val isSuccess: Boolean, val message: String = "")
