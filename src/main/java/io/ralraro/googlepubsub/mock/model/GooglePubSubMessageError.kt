/*
 * Pairs a message with the error text reported for it.
 */
package io.ralraro.googlepubsub.mock.model

data class GooglePubSubMessageError(val googlePubSubMessage: GooglePubSubMessage, val errorMessage: String)
