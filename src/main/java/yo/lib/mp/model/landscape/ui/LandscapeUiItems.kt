package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * A list of UI items from a landscape manifest, kept as read so that writing gives the same JSON.
 */
open class LandscapeUiItems {
    var items = JsonArray(emptyList())
        private set

    fun readJson(array: JsonArray) {
        // The array is kept as given. JsonArray can't be changed, so writeJson() returns exactly
        // what was read.
        items = array
    }

    fun writeJson(): JsonArray = items
}

class LandscapePropertiesUi : LandscapeUiItems()

class LandscapeSurpriseMenuUi : LandscapeUiItems()

/**
 * The landscape's actions: each item is an object with an "id".
 */
class LandscapeActions : LandscapeUiItems() {
    /**
     * Items that aren't objects, have no id, or have a non-primitive or JSON null id are skipped.
     */
    val ids: List<String>
        get() = items.mapNotNull { ((it as? JsonObject)?.get("id") as? JsonPrimitive)?.contentOrNull }
}
