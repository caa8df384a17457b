/*
 * Exposes the private TAG string through getValue.
 */
package ai.bellalin.core

class StaticConstants {
  companion object {
    private val TAG = "b0"

    fun getValue(): String {
      return TAG
    }
  }
}
