/*
 * Rewrites YAML spec text into normalized YAML text. SnakeYAML's safe constructor parses it, a
 * recursive in-place walk removes example keys and folds nullable flags into the type, and the
 * result is dumped in block style with an explicit document start marker.
 */
package io.ralraro.googlepubsub.mock.spec

import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

fun massageSpecIntoParseableForm(spec: String): String {
    val loader = Yaml(SafeConstructor(LoaderOptions()))

    val jsonObject = loader.load<Any>(spec)

    // Only a mapping at the root is normalized; a root list or scalar is dumped back unchanged.
    if(jsonObject is LinkedHashMap<*, *>)
        normalizeSpecMap(jsonObject as MutableMap<Any?, Any?>)

    val dumperOptions = DumperOptions()
    dumperOptions.defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
    dumperOptions.isPrettyFlow = true
    dumperOptions.isExplicitStart = true

    val dumper = Yaml(dumperOptions)

    return dumper.dump(jsonObject)
}

// Recursively drops "example" keys and turns "nullable: true" on scalar types into a ["null", type] list.
private fun normalizeSpecMap(map: MutableMap<Any?, Any?>) {
    // Keys are deleted through the iterator so removal during the walk does not break iteration.
    map.entries.iterator().let {
        while(it.hasNext()) {
            val (key, value) = it.next()

            when (key) {
                "example" -> it.remove()
                "nullable" -> {
                    // For example, {type: string, nullable: true} becomes {type: [null, string]};
                    // with nullable false or type object the type stays.
                    if(value == true && listOf("string", "number", "boolean", "integer").contains(map["type"])) {
                        map["type"] = listOf("null", map["type"])
                    }

                    // The nullable key is dropped in every case, whether or not the type changed.
                    it.remove()
                }
                else -> {
                    when {
                        value is MutableMap<*, *> -> {
                            normalizeSpecMap(value as MutableMap<Any?, Any?>)
                        }
                        // Only map items of a list are recursed into; lists nested directly inside
                        // lists are not visited.
                        value is MutableList<*> -> {
                            value.forEach { item ->
                                if(item is MutableMap<*, *>) {
                                    normalizeSpecMap(item as MutableMap<Any?, Any?>)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
