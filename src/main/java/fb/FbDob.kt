/*
 * Parses one node of a sprite-tree descriptor entirely in the constructor: scalar keys become
 * nullable fields, "region" and "regions" become FbRegion rectangles, and "children" are parsed
 * recursively, so building the root builds the whole tree.
 */
package fb

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * One node of a sprite-tree descriptor (format in FbLoader).
 */
class FbDob(json: JsonObject) {
    val type: String? = json.string("type")
    val name: String? = json.string("name")
    val x: Float? = json.number("x")
    val y: Float? = json.number("y")
    val pivotX: Float? = json.number("pivotX")
    val pivotY: Float? = json.number("pivotY")
    val rotation: Float? = json.number("rotation")
    val alpha: Float? = json.number("alpha")
    val registerFlag: String? = json.string("registerFlag")
    val region: FbRegion? = (json["region"] as? JsonObject)?.let { toRegion(it) }
    /**
     * A missing or non-array "regions" or "children" gives an empty list; an element that is not
     * an object makes jsonObject throw IllegalArgumentException.
     */
    private val regions = (json["regions"] as? JsonArray)?.map { toRegion(it.jsonObject) } ?: emptyList()
    private val children = (json["children"] as? JsonArray)?.map { FbDob(it.jsonObject) } ?: emptyList()

    val regionCount: Int
        get() = regions.size
    val childCount: Int
        get() = children.size

    fun getRegionAt(i: Int): FbRegion = regions[i]

    fun getChildAt(i: Int): FbDob = children[i]

    /**
     * A missing or non-numeric coordinate counts as 0, so a partial rectangle still builds.
     */
    private fun toRegion(r: JsonObject) = FbRegion(r.number("x") ?: 0f, r.number("y") ?: 0f, r.number("width") ?: 0f, r.number("height") ?: 0f)
}

private fun JsonObject.string(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

/**
 * A non-numeric value gives null rather than throwing.
 */
private fun JsonObject.number(key: String): Float? = this[key]?.jsonPrimitive?.floatOrNull
