package ai.bellalin.core

/**
 * The connectivity helpers, also reached as NetworkUtils.NetworkChecker.
 */
typealias NetworkChecker = NetworkUtils.NetworkChecker
