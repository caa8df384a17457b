package p.haeg.ads

/**
 * Told of each config sync round: SUCCESS after the first, SUCCESS_PERIODIC after later ones,
 * FAILURE_AND_STOP when the sync loop ended on an error.
 */
fun interface SyncCallback {
    fun onSyncStatus(status: ResultStatus)
}
