/*
 * Map key that pairs a field name with its class, equal only when both match.
 */
package ai.bellalin.core

class FieldKey(val fieldName: String, val originClass: Class<*>) {
    override fun equals(other: Any?): Boolean {
        if (other is FieldKey) {
            return fieldName == other.fieldName && originClass == other.originClass
        }

        return false
    }

    override fun hashCode(): Int {
        // Adds the two string hashes, so equal keys always hash alike.
        return fieldName.hashCode() + originClass.name.hashCode()
    }
}
