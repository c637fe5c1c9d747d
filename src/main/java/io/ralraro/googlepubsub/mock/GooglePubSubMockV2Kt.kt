package io.ralraro.googlepubsub.mock

/**
 * Both tags are visible only within this module.
 */
internal const val TEST_TAG = "[Ralraro::Test]"

internal const val MOCK_TAG = "[Ralraro::Mock]"
