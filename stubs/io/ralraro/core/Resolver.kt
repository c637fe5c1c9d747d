// Stand-in for the io.ralraro.core library, which no registry serves: only the members this project calls.
package io.ralraro.core

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.Pattern

const val configFileName = "ralraro.json"

/**
 * Holds the named "(Name)" patterns that deferred patterns look up, and whether object patterns
 * accept keys they do not declare.
 */
data class Resolver(
    val newPatterns: Map<String, Pattern> = emptyMap(),
    val ignoreUnexpectedKeys: Boolean = false
) {
    fun withUnexpectedKeyCheck(unexpectedKeyCheck: IgnoreUnexpectedKeys): Resolver = copy(ignoreUnexpectedKeys = true)

    fun getPattern(name: String): Pattern = newPatterns[name] ?: throw ContractException("Pattern $name is not defined")
}
