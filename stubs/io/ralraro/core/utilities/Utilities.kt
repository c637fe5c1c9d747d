// Stand-in for the io.ralraro.core library, which no registry serves: only the members this project calls.
package io.ralraro.core.utilities

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.pattern.ContractException
import java.io.File

data class ContractSource(val testContracts: List<String>, val stubContracts: List<String>)

fun interface ContractsSelectorPredicate {
    fun select(source: ContractSource): List<*>
}

data class ContractPathData(val path: String)

fun exceptionCauseMessage(e: Throwable): String =
    generateSequence(e) { it.cause }.joinToString(System.lineSeparator()) {
        (it as? ContractException)?.errorMessage ?: it.message ?: it.javaClass.name
    }

fun readEnvVarOrProperty(envVarName: String, propertyName: String): String? =
    System.getenv(envVarName) ?: System.getProperty(propertyName)

/**
 * Reads {"sources": [{"test": [...], "stub": ["specs/orders.yaml"]}]} from the config file; the
 * selected paths are relative to the config file's folder.
 */
fun contractFilePathsFrom(configFilePath: String, workingDirectory: String, selector: ContractsSelectorPredicate): List<ContractPathData> {
    val configFile = File(configFilePath).absoluteFile
    if (!configFile.exists()) throw ContractException("Config file $configFilePath does not exist")
    val sources = ObjectMapper().readTree(configFile)["sources"] ?: throw ContractException("No sources found in $configFilePath")
    return sources.flatMap { source ->
        fun paths(key: String) = source[key]?.map { it.asText() } ?: emptyList()
        selector.select(ContractSource(paths("test"), paths("stub")))
    }.map { ContractPathData(configFile.parentFile.resolve(it.toString()).path) }
}

object Utilities {
    fun exceptionCauseMessage(e: Throwable): String = io.ralraro.core.utilities.exceptionCauseMessage(e)

    fun contractFilePathsFrom(configFilePath: String, workingDirectory: String, selector: ContractsSelectorPredicate) =
        io.ralraro.core.utilities.contractFilePathsFrom(configFilePath, workingDirectory, selector)
}
