/*
 * Holds the optional mask rectangle of a landscape's water and keeps its owning LandscapeViewInfo
 * informed: every assignment to maskRect goes through a setter that checks thread and seal state,
 * then invalidates that view info. readJson and writeJson convert the rectangle to and from the
 * "x, y, width, height" string shared by formatRect and parseRect. After seal, any further
 * assignment throws, which also blocks readJson and setContent.
 */
package yo.lib.mp.model.landscape

import json.JsonUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.Rectangle
import y7.Clock

class WaterInfo(val landscapeViewInfo: LandscapeViewInfo) {
    lateinit var config: WaterConfig
    var maskRect: Rectangle? = null
        set(value) {
            assertThread()
            assertSeal()
            field = value
            invalidate()
        }
    private var isSealed = false
    /**
     * Captured at construction, so assertThread checks against this controller rather than the one
     * current at call time.
     */
    private var threadController: ThreadController = Clock.controllerOrNull() ?: Clock.defaultController()

    private fun assertSeal() {
        if (isSealed) throw IllegalStateException("sealed")
    }

    private fun assertThread() {
        // Thread checks are skipped once sealed, and whenever no Clock controller is current.
        if (isSealed) return
        if (Clock.controllerOrNull() == null) return
        threadController.checkThread()
    }

    /**
     * The copy is bound to the given view info and starts unsealed, whatever this instance's seal
     * state.
     */
    fun copy(landscapeViewInfoCopy: LandscapeViewInfo): WaterInfo {
        val waterInfoCopy = WaterInfo(landscapeViewInfoCopy)
        waterInfoCopy.setContent(this)
        return waterInfoCopy
    }

    fun formatRect(r: Rectangle): String {
        return "${r.x}, ${r.y}, ${r.width}, ${r.height}"
    }

    fun invalidate() {
        landscapeViewInfo.invalidate()
    }

    /**
     * Fills rect in place when one is given, else a new Rectangle; null input or a string the
     * regex rejects returns null and leaves rect untouched, while "0.0, 10.5, 100.0, 20.0" yields
     * x 0, y 10.5, width 100, height 20.
     */
    fun parseRect(rect: Rectangle?, string: String?): Rectangle? {
        if (string == null) return null
        val r = rect ?: Rectangle()
        val match = RECT_REGEXP.find(string) ?: return null
        val rows = match.groupValues
        r.x = rows[1].toFloat()
        r.y = rows[2].toFloat()
        r.width = rows[3].toFloat()
        r.height = rows[4].toFloat()
        return r
    }


    fun readJson(node: JsonObject) {
        maskRect = parseRect(null, JsonUtil.getString(node, "maskRect"))
    }

    /**
     * Copies the rectangle values into an existing one instead of sharing ob's instance. The
     * Rectangle still goes through the setter, which checks the seal and invalidates the view.
     */
    fun setContent(ob: WaterInfo) {
        assertThread()
        val maskRect = ob.maskRect
        if (maskRect == null) {
            this.maskRect = null
            return
        }
        val thisMaskRect = this.maskRect ?: Rectangle()
        // The setter runs, and invalidates the view info, before set copies the values from ob.
        this.maskRect = thisMaskRect
        thisMaskRect.set(maskRect)
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        // A null mask writes no key at all.
        maskRect?.let { JsonUtil.putString(map, "maskRect", formatRect(it)) }
    }

    fun seal() {
        isSealed = true
    }

    companion object {
        /** "x, y, width, height", as formatRect writes it. */
        private val RECT_REGEXP = Regex("""^\s*(-?\d+(?:\.\d+)?(?:E-?\d+)?)\s*,\s*(-?\d+(?:\.\d+)?(?:E-?\d+)?)\s*,\s*(-?\d+(?:\.\d+)?(?:E-?\d+)?)\s*,\s*(-?\d+(?:\.\d+)?(?:E-?\d+)?)\s*$""")
    }
}
