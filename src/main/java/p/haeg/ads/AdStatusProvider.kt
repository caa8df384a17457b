/*
 * Contract for a component that fetches its data in a coroutine, reports readiness and a timeout,
 * and can be reset.
 */
package p.haeg.ads

interface AdStatusProvider {
    suspend fun fetch()
    fun isReady(): Boolean
    fun getTimeout(): Long
    fun reset()
}
