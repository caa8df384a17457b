package ai.bellalin.common.utils.json

/**
 * Marks a class whose fields and constructors are read by reflection (JsonConverter), so they
 * must be kept as declared.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class KeepFieldsAndConstructors
