/*
 * Holds a list-typed rule together with its element class; each read of defaultValue calls
 * ruleConstructor.construct() again.
 */
package ai.bellalin.core

class ListProperty<E>(
    constructor: ConstructorProvider<List<E>>,
    val valueClass: Class<E>
) :
    RuleHolder<List<E>>(constructor) {
    val defaultValue: List<E>
        get() = ruleConstructor.construct()
}
