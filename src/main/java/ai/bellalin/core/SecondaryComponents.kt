package ai.bellalin.core

/**
 * The components started after the primary (config) ones. The wrap SDK has none of its own, so
 * this only records whether they are running.
 */
object SecondaryComponents {
    @Volatile
    var isRunning = false
        private set

    fun init() {
        isRunning = true
    }

    fun deinit() {
        isRunning = false
    }
}
