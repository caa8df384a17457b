package ai.bellalin.core

/**
 * Builds a fresh value (a list or map) each time JsonConverter needs one.
 */
interface ConstructorProvider<T> {
    fun get(): Any

    @Suppress("UNCHECKED_CAST")
    fun construct(): T = get() as T

    fun create(): T = construct()
}
