package fb

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import resource.ResourceLocator
import rs.core.RsError

/**
 * Loads the .bin descriptors. A .bin file is UTF-8 JSON: an object whose "root" names its type.
 * - "FbDisplayObject" (sprite tree): "dob" is the root node. A node has "type" ("image",
 *   "movieClip", anything else is a container), "name", "x", "y", "pivotX", "pivotY", "rotation",
 *   "alpha" (numbers, all optional), "region" ({x, y, width, height} in base pixels), "regions"
 *   (a list of such, one per clip frame), "children" (nodes) and "registerFlag" ("true" indexes
 *   the node by name).
 * - "FbTextureAtlas": "entries" is a list of {name, x, y, width, height, pivotX, pivotY}; x, y,
 *   width and height may be strings.
 */
object FbLoader {
    /**
     * Only builds the task; nothing is read until the task starts.
     */
    fun load(locator: ResourceLocator, rootType: String): FbDobTask = FbDobTask(locator, rootType)

    /**
     * Reads the file and gives its top object; throws RsError when it can't be read or its root
     * is not rootType.
     */
    @Throws(RsError::class)
    fun readRoot(locator: ResourceLocator, rootType: String): JsonObject {
        val json = try {
            // Any read or parse failure, including a top value that is not an object, becomes one
            // RsError carrying the cause.
            Json.parseToJsonElement(locator.readBytes().toString(Charsets.UTF_8)).jsonObject
        } catch (e: Exception) {
            throw RsError("Can't read $locator", e)
        }
        // A missing or null "root" gives null, which never equals rootType, so it fails too.
        val root = json["root"]?.jsonPrimitive?.contentOrNull
        if (root != rootType) throw RsError("$locator: root is $root, expected $rootType")
        return json
    }
}
