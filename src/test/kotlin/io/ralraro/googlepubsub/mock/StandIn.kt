package io.ralraro.googlepubsub.mock

import pubsub.standin.PubSubStandIn
import java.io.File
import java.util.UUID

/** Starts the Pub/Sub stand-in once, in-process, on the port that the test build puts in PUBSUB_EMULATOR_HOST. */
object StandIn {
    private val server by lazy { PubSubStandIn().start(System.getenv("PUBSUB_EMULATOR_HOST").substringAfterLast(":").toInt()) }

    fun newProject(): String = "project-${UUID.randomUUID()}".also { server }
}

fun resourcePath(name: String): String = File(StandIn::class.java.getResource(name)!!.toURI()).path

fun <T> withProperty(name: String, value: String, block: () -> T): T {
    System.setProperty(name, value)
    try {
        return block()
    } finally {
        System.clearProperty(name)
    }
}
