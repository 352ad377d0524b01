package yo.lib.mp.model.landscape

import json.JsonUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.thread.ThreadedObject

/**
 * One view of a landscape manifest: the root object (the default view) or an entry of "views".
 */
class LandscapeViewManifest(val owner: LandscapeManifest) : ThreadedObject() {
    var id: String? = null

    /** Horizon line in landscape pixels; negative is none. */
    var horizonLevel = -1
        set(value) {
            assertThread()
            // readJson and copy() go through these setters, so they face the same thread and seal
            // checks.
            assertSeal()
            field = value
        }

    /** 0: the view fades in after a one second delay. */
    var entranceMode = 0
        set(value) {
            assertThread()
            assertSeal()
            field = value
        }

    fun readJson(node: JsonObject) {
        // Missing keys take the same defaults that writeJson uses, so reading and then writing
        // gives back the same JSON.
        horizonLevel = JsonUtil.getInt(node, "horizonLevel", -1)
        entranceMode = JsonUtil.getInt(node, "entranceMode", 0)
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtil.putIntWithDefault(map, "horizonLevel", horizonLevel, -1)
        JsonUtil.putIntWithDefault(map, "entranceMode", entranceMode, 0)
    }

    fun copy(newOwner: LandscapeManifest): LandscapeViewManifest {
        // The new object's setters run their checks; id has none.
        val result = LandscapeViewManifest(newOwner)
        result.id = id
        result.horizonLevel = horizonLevel
        result.entranceMode = entranceMode
        return result
    }
}
