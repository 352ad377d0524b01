package json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Reading and writing JSON trees (kotlinx-serialization-json). Readers take a node that may be null
 * or not an object and then answer the default; writers put into a map that becomes a JsonObject.
 */
object JsonUtil {
    /**
     * Compact JSON, without indentation or line breaks.
     */
    fun stringify(element: JsonElement): String = element.toString()

    /**
     * Malformed text throws instead of answering a default as the readers do.
     */
    fun parse(string: String): JsonElement = Json.parseToJsonElement(string)

    /**
     * The map under key, created when absent; it stays live inside map, so what is put into it is
     * written with map.
     */
    fun getOrCreateMap(map: MutableMap<String, JsonElement>, key: String): MutableMap<String, JsonElement> {
        // A value under key that is not an object is replaced by an empty map.
        val result = LinkedHashMap<String, JsonElement>()
        (map[key] as? JsonObject)?.let { result.putAll(it) }
        // Stored before returning, so key is present even if nothing is put into the result.
        map[key] = JsonObject(result)
        return result
    }

    fun getElement(node: JsonElement?, key: String): JsonElement? = (node as? JsonObject)?.get(key)

    /**
     * A key holding JSON null counts as present, since JsonNull is an element.
     */
    fun hasKey(node: JsonElement?, key: String): Boolean = getElement(node, key) != null

    private fun primitive(node: JsonElement?, key: String): JsonPrimitive? = getElement(node, key) as? JsonPrimitive

    /**
     * Numbers and booleans come back as their text, 5 as "5"; JSON null, arrays and objects give
     * null.
     */
    fun getString(node: JsonElement?, key: String): String? = primitive(node, key)?.contentOrNull

    /**
     * A fraction like 2.5, non-numeric text or a value outside Int range gives default.
     */
    fun getInt(node: JsonElement?, key: String, default: Int): Int = primitive(node, key)?.intOrNull ?: default

    /**
     * NaN for missing or non-numeric values, which putFloat turns back into an absent key.
     */
    fun getFloat(node: JsonElement?, key: String): Float = getFloatOr(node, key, Float.NaN)

    fun getFloat(node: JsonElement?, key: String, default: Float): Float = getFloatOr(node, key, default)

    fun getFloatOr(node: JsonElement?, key: String, default: Float): Float = primitive(node, key)?.floatOrNull ?: default

    fun getBoolean(node: JsonElement?, key: String, default: Boolean): Boolean = primitive(node, key)?.booleanOrNull ?: default

    /**
     * Null when the value under key is not an array.
     */
    fun getArray(node: JsonElement?, key: String): JsonArray? = getElement(node, key) as? JsonArray

    fun putInt(map: MutableMap<String, JsonElement>, key: String, value: Int) {
        map[key] = JsonPrimitive(value)
    }

    /**
     * Leaves the key out when value is the default.
     */
    fun putIntWithDefault(map: MutableMap<String, JsonElement>, key: String, value: Int, default: Int) {
        if (value == default) map.remove(key) else putInt(map, key, value)
    }

    /**
     * The default is not stored, so a reader must pass the same default to get the value back.
     */
    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean, default: Boolean) {
        if (value == default) map.remove(key) else map[key] = JsonPrimitive(value)
    }

    /**
     * A null value removes the key.
     */
    fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) {
        if (value == null) map.remove(key) else map[key] = JsonPrimitive(value)
    }

    /**
     * NaN, which JSON cannot hold, removes the key.
     */
    fun putFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) {
        if (value.isNaN()) map.remove(key) else map[key] = JsonPrimitive(value)
    }
}
