/*
 * Names one sent message together with the list of messages received for it.
 */
package io.ralraro.googlepubsub.mock.spec

import io.ralraro.googlepubsub.mock.model.GooglePubSubMessage

data class SendReceiveExample(val name: String, val sendMessage: GooglePubSubMessage, val receiveMessages: List<GooglePubSubMessage>)
