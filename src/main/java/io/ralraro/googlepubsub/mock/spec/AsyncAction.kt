/*
 * Two message directions, each printing as its lowercase label, such as "send".
 */
package io.ralraro.googlepubsub.mock.spec

enum class AsyncAction(private val label: String) {
    SEND("send"),
    RECEIVE("receive");
    override fun toString(): String = label
}
