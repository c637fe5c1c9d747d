// Stand-in for the io.ralraro.core library, which no registry serves: only the members this project calls.
package io.ralraro.core.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.util.UUID

class ContractException(val errorMessage: String = "", exceptionCause: Throwable? = null) : Exception(errorMessage, exceptionCause)

object IgnoreUnexpectedKeys

/**
 * A type that values are checked against, read from text, and generated from.
 */
interface Pattern {
    fun matches(sampleData: Value?, resolver: Resolver): Result
    fun parse(value: String, resolver: Resolver): Value
    fun generate(resolver: Resolver): Value

    /** A pattern that matches exactly the value that the text holds. */
    fun parseToType(valueString: String, resolver: Resolver): Pattern = ExactValuePattern(parse(valueString, resolver))
}

private fun mismatch(expected: String, actual: Value?): Result.Failure =
    Result.Failure("Expected $expected, actual was ${actual?.let { "${it.toStringLiteral()} (${it.javaClass.simpleName})" } ?: "nothing"}")

private fun matchesWhen(condition: Boolean, expected: String, actual: Value?): Result =
    if (condition) Result.Success() else mismatch(expected, actual)

class StringPattern : Pattern {
    override fun matches(sampleData: Value?, resolver: Resolver) = matchesWhen(sampleData is StringValue, "string", sampleData)
    override fun parse(value: String, resolver: Resolver): Value = StringValue(value)
    override fun generate(resolver: Resolver): Value = StringValue(UUID.randomUUID().toString().take(8))
}

class NumberPattern : Pattern {
    override fun matches(sampleData: Value?, resolver: Resolver) = matchesWhen(sampleData is NumberValue, "number", sampleData)
    override fun parse(value: String, resolver: Resolver): Value =
        parsedValue(value).takeIf { it is NumberValue } ?: throw ContractException("\"$value\" is not a number")
    override fun generate(resolver: Resolver): Value = NumberValue((1..1000).random())
}

class BooleanPattern : Pattern {
    override fun matches(sampleData: Value?, resolver: Resolver) = matchesWhen(sampleData is BooleanValue, "boolean", sampleData)
    override fun parse(value: String, resolver: Resolver): Value =
        value.toBooleanStrictOrNull()?.let { BooleanValue(it) } ?: throw ContractException("\"$value\" is not a boolean")
    override fun generate(resolver: Resolver): Value = BooleanValue(listOf(true, false).random())
}

object NullPattern : Pattern {
    override fun matches(sampleData: Value?, resolver: Resolver) = matchesWhen(sampleData == null || sampleData == NullValue, "null", sampleData)
    override fun parse(value: String, resolver: Resolver): Value =
        if (value.isEmpty() || value == "null") NullValue else throw ContractException("\"$value\" is not null")
    override fun generate(resolver: Resolver): Value = NullValue
}

object EmptyStringPattern : Pattern {
    override fun matches(sampleData: Value?, resolver: Resolver) = matchesWhen(sampleData == StringValue(""), "an empty string", sampleData)
    override fun parse(value: String, resolver: Resolver): Value =
        if (value.isEmpty()) StringValue("") else throw ContractException("\"$value\" is not empty")
    override fun generate(resolver: Resolver): Value = StringValue("")
}

object AnythingPattern : Pattern {
    override fun matches(sampleData: Value?, resolver: Resolver): Result = Result.Success()
    override fun parse(value: String, resolver: Resolver): Value = parsedValue(value)
    override fun generate(resolver: Resolver): Value = StringValue(UUID.randomUUID().toString().take(8))
}

data class ExactValuePattern(val pattern: Value) : Pattern {
    override fun matches(sampleData: Value?, resolver: Resolver) = matchesWhen(sampleData == pattern, pattern.toStringLiteral(), sampleData)
    override fun parse(value: String, resolver: Resolver): Value = if (pattern is StringValue) StringValue(value) else parsedValue(value)
    override fun generate(resolver: Resolver): Value = pattern
}

class EnumPattern(private val values: List<Value>) : Pattern {
    override fun matches(sampleData: Value?, resolver: Resolver) =
        matchesWhen(sampleData in values, "one of ${values.joinToString { it.toStringLiteral() }}", sampleData)
    override fun parse(value: String, resolver: Resolver): Value = values.firstOrNull { it.toStringLiteral() == value } ?: parsedValue(value)
    override fun generate(resolver: Resolver): Value = values.random()
}

/** Matches when any of its patterns matches. */
class AnyPattern(val pattern: List<Pattern>) : Pattern {
    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        val results = pattern.map { it.matches(sampleData, resolver) }
        return if (results.any { it is Result.Success }) Result.Success()
        else Result.Failure.fromFailures(results.filterIsInstance<Result.Failure>())
    }

    override fun parse(value: String, resolver: Resolver): Value =
        pattern.firstNotNullOfOrNull { pattern ->
            runCatching { pattern.parse(value, resolver) }.getOrNull()?.takeIf { pattern.matches(it, resolver) is Result.Success }
        } ?: parsedValue(value)

    override fun generate(resolver: Resolver): Value = pattern.first().generate(resolver)
}

/** Stands for the named "(Name)" pattern that the resolver holds. */
data class DeferredPattern(val pattern: String) : Pattern {
    override fun matches(sampleData: Value?, resolver: Resolver) = resolver.getPattern(pattern).matches(sampleData, resolver)
    override fun parse(value: String, resolver: Resolver) = resolver.getPattern(pattern).parse(value, resolver)
    override fun generate(resolver: Resolver) = resolver.getPattern(pattern).generate(resolver)
    override fun parseToType(valueString: String, resolver: Resolver) = resolver.getPattern(pattern).parseToType(valueString, resolver)
}

class ListPattern(val pattern: Pattern) : Pattern {
    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONArrayValue) return mismatch("a JSON array", sampleData)
        val failures = sampleData.list.mapIndexedNotNull { index, value ->
            pattern.matches(value, resolver).breadCrumb("[$index]") as? Result.Failure
        }
        return if (failures.isEmpty()) Result.Success() else Result.Failure.fromFailures(failures)
    }

    override fun parse(value: String, resolver: Resolver): Value =
        parsedJSON(value) as? JSONArrayValue ?: throw ContractException("Expected a JSON array, but got: $value")

    override fun generate(resolver: Resolver): Value = JSONArrayValue(listOf(pattern.generate(resolver)))
}

/**
 * A key ending in "?" is optional. A key the pattern lacks fails, unless the resolver ignores
 * unexpected keys.
 */
data class JSONObjectPattern(val pattern: Map<String, Pattern> = emptyMap()) : Pattern {
    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONObjectValue) return mismatch("a JSON object", sampleData)
        val actual = sampleData.jsonObject
        val missing = pattern.keys.filter { !it.endsWith("?") && it !in actual }.map {
            Result.Failure("Expected key named \"$it\" was missing").breadCrumb(it)
        }
        val unexpected = actual.keys.filter { !resolver.ignoreUnexpectedKeys && it !in pattern && "$it?" !in pattern }.map {
            Result.Failure("Key named \"$it\" was unexpected").breadCrumb(it)
        }
        val mismatches = actual.mapNotNull { (key, value) ->
            (pattern[key] ?: pattern["$key?"])?.matches(value, resolver)?.breadCrumb(key) as? Result.Failure
        }
        val failures = missing + unexpected + mismatches
        return if (failures.isEmpty()) Result.Success() else Result.Failure.fromFailures(failures)
    }

    override fun parse(value: String, resolver: Resolver): Value = parsedJSONObject(value)

    override fun generate(resolver: Resolver): Value =
        JSONObjectValue(pattern.filterKeys { !it.endsWith("?") }.mapValues { it.value.generate(resolver) })
}

fun toJSONObjectPattern(map: Map<String, Pattern>): JSONObjectPattern = JSONObjectPattern(map)
