/*
 * Adapts a ContractSource-to-list function into a ContractsSelectorPredicate: select just calls
 * it, and equality and hashing follow that wrapped function.
 */
package io.ralraro.googlepubsub.mock

import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractsSelectorPredicate
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

internal class ContractsSelectorPredicateWrapper(
    private val function: (ContractSource) -> List<*>,
) : ContractsSelectorPredicate, FunctionAdapter {
    override fun select(source: ContractSource): List<*> {
        return function(source)
    }

    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    // Two predicates are equal when they delegate to the same function.
    override fun equals(other: Any?): Boolean {
        return if (other is ContractsSelectorPredicate) {
            // Predicates that are not FunctionAdapters never compare equal, even if they select
            // the same results.
            if (other is FunctionAdapter) getFunctionDelegate() == other.getFunctionDelegate() else false
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        // Hashes the delegate so wrappers that are equal under equals share a hash code.
        return getFunctionDelegate().hashCode()
    }
}
