/*
 * Holds an example's channel name, message kind and payload text.
 */
package io.ralraro.googlepubsub.mock

class ExternalizedAsyncExample(
    val channelName: String,
    val messageKind: String,
    val payload: String
)
