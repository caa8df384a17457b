package ai.bellalin.core

/**
 * The id of the current SDK session, sent with each bid request.
 */
object SessionHolder {
    @Volatile
    var sessionId: String? = null
}
