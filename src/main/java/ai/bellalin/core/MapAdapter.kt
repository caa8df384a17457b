/*
 * Passes a mutable-map constructor to RuleHolder, cast to the read-only map type, and offers
 * helpers that create maps and read or write entries of a given map.
 */
package ai.bellalin.core

internal class MapAdapter<K, V>(
    constructor: ConstructorProvider<MutableMap<K, V>>,
    val valueClass: Class<*>
) :
    RuleHolder<Map<K, V>>(constructor as ConstructorProvider<Map<K, V>>) {
    fun createMap(): Map<K, V> {
        return ruleConstructor.create()
    }

    fun getValue(key: K, map: Map<K, V>): V? {
        return map[key]
    }

    fun putValue(key: K, value: V, map: MutableMap<K, V>) {
        map[key] = value
    }
}
