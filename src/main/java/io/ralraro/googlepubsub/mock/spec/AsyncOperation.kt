/*
 * One operation and message pair: its request and reply channel addresses, their message refs and
 * its direction. The correlation fields default to empty.
 */
package io.ralraro.googlepubsub.mock.spec

data class AsyncOperation(
    val operationName: String,
    val channel: String,
    val replyChannel: String,
    val messageRef: String,
    val replyMessageRef: String,
    val action: AsyncAction,
    val correlationIdLocationRef: String = "",
    val replyCorrelationIdLocationRef: String = ""
)
