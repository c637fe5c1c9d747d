// Stand-in for the io.ralraro.core library, which no registry serves: only the members this project calls.
package io.ralraro.core.log

object ConsoleLogger {
    fun log(message: String) = println(message)
    fun debug(message: String) = println(message)
}

@JvmField
val logger = ConsoleLogger

fun getLogger(): ConsoleLogger = logger
