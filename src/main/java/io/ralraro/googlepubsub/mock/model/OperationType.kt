/*
 * Lists four operation kinds; toString returns each kind's lowercase label instead of the constant
 * name.
 */
package io.ralraro.googlepubsub.mock.model

enum class OperationType(private val label: String) {
    PUBLISH("publish"),
    SUBSCRIBE("subscribe"),
    SEND("send"),
    RECEIVE("receive");

    override fun toString(): String {
        return label
    }
}
