package ai.bellalin.core

/**
 * Another name under which the SDK logs through LogConfig.
 */
typealias TxtLog = LogConfig
