package ai.bellalin.core

import ai.bellalin.common.utils.json.IgnoreField
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * Maps objects to JSONObject and back by reflection: every instance field of the class and its
 * superclasses, except those marked IgnoreField, under its own name. Nested objects are mapped the
 * same way; a list field is read through the ListProperty registered for it.
 */
class JsonConverter<T> {
    private val listProperties = HashMap<FieldKey, ListProperty<*>>()

    fun registerField(key: FieldKey, property: ListProperty<*>): JsonConverter<T> {
        listProperties[key] = property
        return this
    }

    fun toJson(obj: Any): JSONObject {
        val json = JSONObject()
        for (field in fieldsOf(obj.javaClass)) {
            val value = field.get(obj) ?: continue
            json.put(field.name, toJsonValue(value))
        }
        return json
    }

    /**
     * Returns null when the JSON cannot be mapped onto the class.
     */
    fun parse(json: JSONObject, type: Class<T>): T? {
        return try {
            parseObject(json, type)
        } catch (e: Exception) {
            LogConfig.logThrowable(TAG, "Could not parse ${type.simpleName}", e)
            null
        }
    }

    private fun toJsonValue(value: Any): Any = when (value) {
        is String, is Number, is Boolean, is JSONObject, is JSONArray -> value
        is Enum<*> -> value.name
        is Collection<*> -> JSONArray().also { array ->
            value.forEach { array.put(if (it == null) JSONObject.NULL else toJsonValue(it)) }
        }
        is Map<*, *> -> JSONObject().also { map ->
            value.forEach { (k, v) -> map.put(k.toString(), if (v == null) JSONObject.NULL else toJsonValue(v)) }
        }
        else -> toJson(value)
    }

    private fun <O> parseObject(json: JSONObject, type: Class<O>): O {
        val obj = newInstance(type)
        for (field in fieldsOf(type)) {
            if (!json.has(field.name) || json.isNull(field.name)) continue
            val property = listProperties[FieldKey(field.name, field.declaringClass)]
            val value = if (property != null) {
                parseList(json.getJSONArray(field.name), property)
            } else {
                fromJsonValue(json.get(field.name), field.type)
            }
            field.set(obj, value)
        }
        return obj
    }

    private fun parseList(array: JSONArray, property: ListProperty<*>): List<Any?> {
        @Suppress("UNCHECKED_CAST")
        val list = property.defaultValue as MutableList<Any?>
        for (i in 0 until array.length()) {
            list.add(if (array.isNull(i)) null else fromJsonValue(array.get(i), property.valueClass))
        }
        return list
    }

    private fun fromJsonValue(value: Any, type: Class<*>): Any? = when (type) {
        String::class.java -> value.toString()
        Int::class.javaPrimitiveType, Int::class.javaObjectType -> (value as? Number)?.toInt() ?: value.toString().toInt()
        Long::class.javaPrimitiveType, Long::class.javaObjectType -> (value as? Number)?.toLong() ?: value.toString().toLong()
        Double::class.javaPrimitiveType, Double::class.javaObjectType -> (value as? Number)?.toDouble() ?: value.toString().toDouble()
        Float::class.javaPrimitiveType, Float::class.javaObjectType -> (value as? Number)?.toFloat() ?: value.toString().toFloat()
        Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> value as? Boolean ?: value.toString().toBoolean()
        JSONObject::class.java, JSONArray::class.java, Any::class.java -> value
        else -> when {
            type.isEnum -> type.enumConstants.first { (it as Enum<*>).name == value.toString() }
            value is JSONObject && Map::class.java.isAssignableFrom(type) -> parseMap(value, type)
            value is JSONObject -> parseObject(value, type)
            else -> value
        }
    }

    private fun parseMap(json: JSONObject, type: Class<*>): Map<String, Any?> {
        @Suppress("UNCHECKED_CAST")
        val map = if (type.isAssignableFrom(LinkedHashMap::class.java)) LinkedHashMap<String, Any?>() else newInstance(type) as MutableMap<String, Any?>
        for (key in json.keys()) map[key] = if (json.isNull(key)) null else json.get(key)
        return map
    }

    /**
     * Uses the no-argument constructor when there is one, else the shortest one with empty
     * arguments; the fields are filled in afterwards.
     */
    private fun <O> newInstance(type: Class<O>): O {
        val constructor = type.declaredConstructors.filter { !it.isSynthetic }.minByOrNull { it.parameterCount }
            ?: throw IllegalArgumentException("No constructor for ${type.name}")
        constructor.isAccessible = true
        val args = constructor.parameterTypes.map { emptyValue(it) }.toTypedArray()
        @Suppress("UNCHECKED_CAST")
        return constructor.newInstance(*args) as O
    }

    private fun emptyValue(type: Class<*>): Any? = when (type) {
        Boolean::class.javaPrimitiveType -> false
        Int::class.javaPrimitiveType -> 0
        Long::class.javaPrimitiveType -> 0L
        Double::class.javaPrimitiveType -> 0.0
        Float::class.javaPrimitiveType -> 0f
        Short::class.javaPrimitiveType -> 0.toShort()
        Byte::class.javaPrimitiveType -> 0.toByte()
        Char::class.javaPrimitiveType -> 0.toChar()
        else -> null
    }

    private fun fieldsOf(type: Class<*>): List<Field> {
        val fields = ArrayList<Field>()
        var current: Class<*>? = type
        while (current != null && current != Any::class.java) {
            for (field in current.declaredFields) {
                if (Modifier.isStatic(field.modifiers) || field.isSynthetic || field.isAnnotationPresent(IgnoreField::class.java)) continue
                field.isAccessible = true
                fields.add(field)
            }
            current = current.superclass
        }
        return fields
    }

    companion object {
        private const val TAG = "JsonConverter"
    }
}
