/*
 * Carries a success flag and a list of error strings, empty unless given.
 */
package io.ralraro.googlepubsub.mock.model

class VerificationResult(
    val success: Boolean,
    val errors: List<String> = emptyList()
)
