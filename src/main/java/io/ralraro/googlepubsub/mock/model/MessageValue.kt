/*
 * Holds an optional payload value and optional JSON-object headers, both null by default.
 */
package io.ralraro.googlepubsub.mock.model

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

class MessageValue(
    val payload: Value? = null,
    val headers: JSONObjectValue? = null,
)
