package ai.bellalin.core

/**
 * The configs name their component type with the same constants as ConfigType, so both names
 * stand for that one enum.
 */
typealias ComponentType = ConfigType
