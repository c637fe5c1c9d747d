/*
 * A channel's address, spec key and message references. The key is used in "#/channels/<key>"
 * refs.
 */
package io.ralraro.googlepubsub.mock.spec

data class AsyncChannel(
    val name: String,
    val messages: List<AsyncMessage>,
    val keyName: String
) {
    data class AsyncMessage(val name: String, val ref: String)
}
