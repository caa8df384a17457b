package ai.bellalin.core

/**
 * Source-only meta-annotation holding a byte array value.
 */
@Target(AnnotationTarget.ANNOTATION_CLASS)
@Retention(AnnotationRetention.SOURCE)
annotation class EncodedPayload(
    val value: ByteArray = []
)
