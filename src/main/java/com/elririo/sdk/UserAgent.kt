package com.elririo.sdk

// Returns the system HTTP user agent, or an empty string if it is not set
object UserAgent {
    fun get(): String {
        // Read on every call; nothing is cached.
        return System.getProperty("http.agent") ?: ""
    }
}
