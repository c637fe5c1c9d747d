/*
 * Defines a top-level string constant whose value is its own name.
 */
package io.ralraro.googlepubsub.mock

const val EXECUTION_MODE = "EXECUTION_MODE"
