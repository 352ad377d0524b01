/*
 * Reads the descriptor within doStart: FbLoader checks the root type, then the "dob" object
 * becomes the result; any RsError, including a missing "dob", finishes the task with that error.
 */
package fb

import kotlinx.serialization.json.jsonObject
import resource.ResourceLocator
import rs.core.RsError
import rs.core.task.Task

/**
 * Reads a sprite-tree descriptor; the result is its root FbDob.
 */
class FbDobTask(private val locator: ResourceLocator, private val rootType: String) : Task() {
    init {
        setName("FbDobTask, $locator")
    }

    override fun doStart() {
        try {
            val json = FbLoader.readRoot(locator, rootType)
            val dob = json["dob"] ?: throw RsError("$locator: no \"dob\"")
            setResult(FbDob(dob.jsonObject))
        } catch (e: RsError) {
            errorFinish(e)
        }
    }
}
