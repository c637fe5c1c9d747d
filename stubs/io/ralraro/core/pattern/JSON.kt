// Stand-in for the io.ralraro.core library, which no registry serves: only the members this project calls.
package io.ralraro.core.pattern

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

private val objectMapper = ObjectMapper()

/** Parses JSON text; text that is not JSON throws ContractException. */
fun parsedJSON(content: String): Value {
    val node = try {
        objectMapper.readTree(content)
    } catch (e: Exception) {
        throw ContractException("Could not parse JSON: $content", exceptionCause = e)
    }
    if (node == null || node.isMissingNode) throw ContractException("Could not parse JSON: $content")
    return toValue(node)
}

fun parsedJSONObject(content: String): JSONObjectValue =
    parsedJSON(content) as? JSONObjectValue ?: throw ContractException("Expected a JSON object, but got: $content")

/** JSON where the text is JSON, else a string value. */
fun parsedValue(content: String?): Value = content?.let {
    try {
        parsedJSON(it)
    } catch (e: ContractException) {
        StringValue(it)
    }
} ?: NullValue

private fun toValue(node: JsonNode): Value = when {
    node.isObject -> JSONObjectValue(node.fields().asSequence().associate { it.key to toValue(it.value) })
    node.isArray -> JSONArrayValue(node.map { toValue(it) })
    node.isNumber -> NumberValue(node.numberValue())
    node.isBoolean -> BooleanValue(node.booleanValue())
    node.isNull -> NullValue
    else -> StringValue(node.asText())
}
