package ai.bellalin.core

object SessionReset {
    /**
     * A new session starts without the previous session's mock response.
     */
    fun reset() {
        AssetConfigStore.sessionJson = null
    }
}
