package io.ralraro.googlepubsub.mock

/**
 * The key string is identical to the constant's own name.
 */
const val ENABLE_REPLY_FROM_MOCK = "ENABLE_REPLY_FROM_MOCK"
