package io.ralraro.googlepubsub.mock.spec

/**
 * Removes only one trailing "?", so "name??" becomes "name?".
 */
internal fun String.withoutOptionality() = this.removeSuffix("?")

internal const val EXTENDED_SCHEMA = "EXTENDED_SCHEMA"

internal const val EXAMPLES_DIR = "EXAMPLES_DIR"
