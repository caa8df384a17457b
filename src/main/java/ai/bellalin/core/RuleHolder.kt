/*
 * Holds a mutable, module-visible ConstructorProvider for type T.
 */
package ai.bellalin.core

open class RuleHolder<T>(internal var ruleConstructor: ConstructorProvider<T>)
