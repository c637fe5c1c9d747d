package io.ralraro.googlepubsub.mock

import io.ralraro.core.log.logger
import java.net.ServerSocket

internal fun findRandomFreePort(serviceName: String): Int {
    // Port 0 lets the OS choose. The socket closes immediately, so the port is not held.
    val localPort = ServerSocket(0).use {
        it.localPort
    }

    if (localPort <= 0)
        throw RuntimeException("Could not find a free port")

    logger.log("Free port found: $localPort for $serviceName")

    return localPort
}
