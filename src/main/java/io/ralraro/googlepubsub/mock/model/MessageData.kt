/*
 * Holds a payload, headers as one string (empty by default) and an optional raw message.
 */
package io.ralraro.googlepubsub.mock.model

class MessageData(
    val payload: String,
    val headers: String = "",
    val rawMessage: String? = null
)
