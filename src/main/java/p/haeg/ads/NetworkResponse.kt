/*
 * Carries a response's URL, status code, message and optional body text.
 */
package p.haeg.ads

class NetworkResponse(val url: String, val code: Int, val message: String, val rawResponse: String? = null)
