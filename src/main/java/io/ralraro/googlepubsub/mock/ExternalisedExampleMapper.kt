/*
 * Turns one channel entry of a JSON example document into its examples: at most one publish and
 * one subscribe, in that order, each carrying the message payload as JSON text.
 */
package io.ralraro.googlepubsub.mock

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.core.log.logger
import java.io.File

class ExternalisedExampleMapper(
    val file: File
) : (Map.Entry<String, JsonNode>) -> List<ExternalizedAsyncExample> {
    override fun invoke(entry: Map.Entry<String, JsonNode>): List<ExternalizedAsyncExample> {
        val channelName = entry.key
        val channelDetails = entry.value
        // A kind with no message node adds nothing, and a message with no payload gets an empty
        // payload string.
        val examples = arrayOfNulls<ExternalizedAsyncExample>(2).apply {
            this[0] = when (val publishMessage = channelDetails["publish"]?.get("message")) {
                null -> null
                else -> ExternalizedAsyncExample(
                    channelName = channelName,
                    messageKind = "publish",
                    payload = publishMessage["payload"]?.toString() ?: ""
                )
            }
            this[1] = when (val subscribeMessage = channelDetails["subscribe"]?.get("message")) {
                null -> null
                else -> ExternalizedAsyncExample(
                    channelName = channelName,
                    messageKind = "subscribe",
                    payload = subscribeMessage["payload"]?.toString() ?: ""
                )
            }
        }.filterNotNull()

        // The file is used only to name the source in this warning, and the empty list is still
        // returned.
        if (examples.isEmpty()) {
            logger.log("Warning: No 'publish' / 'subscribe' messages defined for channel: $channelName in file: ${file.name}")
        }
        return examples
    }
}
