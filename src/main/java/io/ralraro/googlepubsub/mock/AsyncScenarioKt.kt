@file:JvmName("AsyncScenarioKt")

package io.ralraro.googlepubsub.mock

/**
 * Platform line separator, so joined text uses the host's convention.
 */
val newLine: String = System.lineSeparator()
