package ai.bellalin.sdk

/**
 * Notified once SDK initialization has completed.
 */
interface BellalinSdkInitializationListener {
    /**
     * @param error null when the SDK initialized; else the reason it did not
     */
    fun onComplete(error: Error?)
}
