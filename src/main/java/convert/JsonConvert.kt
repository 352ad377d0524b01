package convert

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Stateless; safe to call from any thread.
 */
object JsonConvert {
    /**
     * Throws IllegalArgumentException when element is not an object.
     */
    fun toJsonObject(element: JsonElement): JsonObject = element.jsonObject
}
