/*
 * Outcome of a send or await; message carries the failure text.
 */
package io.ralraro.googlepubsub.mock

data class SendReceiveMessageResult(val success: Boolean, val message: String  = "")
