package ai.bellalin.common.utils.json

/**
 * Marks a field that JsonConverter neither writes nor reads.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreField
