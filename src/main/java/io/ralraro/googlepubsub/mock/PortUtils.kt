package io.ralraro.googlepubsub.mock

import io.ralraro.core.log.logger
import java.net.ServerSocket

/**
 * Binds port 0 so the operating system picks a free port, closes the socket and returns that port
 * number.
 */
fun findRandomFreePort(purpose: String): Int {
    val port = ServerSocket(0).use { socket ->
        socket.localPort
    }
    if (port > 0) {
        logger.log("Free port found: $port for $purpose")
        return port
    }
    throw RuntimeException("Could not find a free port")
}
