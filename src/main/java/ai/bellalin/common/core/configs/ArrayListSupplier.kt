/*
 * Supplies a new empty ArrayList each time a converter needs a list.
 */
package ai.bellalin.common.core.configs

import ai.bellalin.core.ConstructorProvider

internal class ArrayListSupplier<E> : ConstructorProvider<List<E>> {
    override fun get(): Any {
        return ArrayList<Any?>()
    }
}
