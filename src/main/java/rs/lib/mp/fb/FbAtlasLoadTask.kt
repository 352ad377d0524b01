/*
 * Reads the descriptor inside doStart and stores an AtlasStructure of its entries as the task's
 * result. An RsError from reading, or a missing entries array, ends the task with that error.
 * Otherwise start() finishes the task right after doStart, since it has no children and does not
 * wait.
 */
package rs.lib.mp.fb

import atlas.AtlasStructure
import fb.FbLoader
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import resource.ResourceLocator
import rs.core.RsError
import rs.core.task.Task

/**
 * Reads an atlas descriptor (format in fb.FbLoader); the result is its AtlasStructure.
 */
class FbAtlasLoadTask(private val locator: ResourceLocator, private val rootType: String) : Task() {
    init {
        setName("FbAtlasLoadTask, $locator")
    }

    override fun doStart() {
        try {
            val json = FbLoader.readRoot(locator, rootType)
            // A non-array "entries" fails just like a missing one.
            val entries = (json["entries"] as? JsonArray ?: throw RsError("$locator: no \"entries\"")).map {
                val e = it.jsonObject
                fun text(key: String) = e[key]?.jsonPrimitive?.contentOrNull
                // A missing name becomes empty; position and size are kept as text or null; a
                // pivot is null when absent or not a number.
                AtlasStructure.Entry(text("name") ?: "", text("x"), text("y"), text("width"), text("height"), e["pivotX"]?.jsonPrimitive?.floatOrNull, e["pivotY"]?.jsonPrimitive?.floatOrNull)
            }
            setResult(AtlasStructure(entries))
        } catch (e: RsError) {
            errorFinish(e)
        }
    }
}
