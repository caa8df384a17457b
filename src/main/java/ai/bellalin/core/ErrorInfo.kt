/*
 * Holds an optional error label with an integer code that starts at zero.
 */
package ai.bellalin.core

class ErrorInfo {
    var label: String? = null

    var code: Int = 0
}
