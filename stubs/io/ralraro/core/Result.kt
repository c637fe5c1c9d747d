// Stand-in for the io.ralraro.core library, which no registry serves: only the members this project calls.
package io.ralraro.core

/**
 * Outcome of matching a value against a pattern. A failure keeps the path of keys that led to it.
 */
sealed class Result {
    abstract fun breadCrumb(name: String): Result
    abstract fun reportString(): String

    class Success : Result() {
        override fun breadCrumb(name: String): Result = this
        override fun reportString(): String = ""
    }

    class Failure(
        val message: String = "",
        private val failures: List<Failure> = emptyList(),
        private val path: List<String> = emptyList()
    ) : Result() {
        override fun breadCrumb(name: String): Failure = Failure(message, failures, listOf(name) + path)

        override fun reportString(): String = leaves(emptyList()).joinToString("\n\n") { (path, message) ->
            if (path.isEmpty()) message else ">> ${path.joinToString(".")}\n\n$message"
        }

        private fun leaves(prefix: List<String>): List<Pair<List<String>, String>> =
            if (failures.isEmpty()) listOf(prefix + path to message) else failures.flatMap { it.leaves(prefix + path) }

        companion object {
            fun fromFailures(failures: List<Failure>): Failure = Failure(failures = failures)
        }
    }
}
