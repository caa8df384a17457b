package ai.bellalin.common.utils

import ai.bellalin.core.LogConfig

/**
 * Another name under which the SDK logs through LogConfig.
 */
typealias Logger = LogConfig
