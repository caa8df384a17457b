package ai.bellalin.sdk

/**
 * An interface for receiving notifications from the SDK when ad loading succeeds or fails.
 */
interface BellalinAdFetchListener<T> {
    /**
     * Notifies listener that ad fetch is complete.
     *
     * @param error null if ad fetch was successful; else pass the error otherwise
     */
    fun onComplete(obj: T, error: Error?)
}
