// Stand-in for the io.ralraro.core library, which no registry serves: only the members this project calls.
package io.ralraro.core.value

import com.fasterxml.jackson.databind.ObjectMapper

/**
 * A parsed piece of message data. Values compare by content.
 */
sealed interface Value {
    /** A string gives its text without quotes; every other value gives its JSON. */
    fun toStringLiteral(): String = ObjectMapper().writeValueAsString(native())

    fun native(): Any?
}

data class StringValue(val string: String = "") : Value {
    override fun toStringLiteral(): String = string
    override fun native(): Any = string
}

data class NumberValue(val number: Number) : Value {
    override fun native(): Any = number
}

data class BooleanValue(val booleanValue: Boolean) : Value {
    override fun native(): Any = booleanValue
}

object NullValue : Value {
    override fun native(): Any? = null
    override fun toString(): String = "NullValue"
}

data class JSONArrayValue(val list: List<Value> = emptyList()) : Value {
    override fun native(): Any = list.map { it.native() }
}

data class JSONObjectValue(val jsonObject: Map<String, Value> = emptyMap()) : Value {
    override fun native(): Any = jsonObject.mapValues { it.value.native() }
}
