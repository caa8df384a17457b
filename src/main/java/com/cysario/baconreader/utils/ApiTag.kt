/*
 * Runtime annotation whose string value labels a Retrofit API method.
 */
package com.cysario.baconreader.utils

@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER
)
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiTag(val value: String)
