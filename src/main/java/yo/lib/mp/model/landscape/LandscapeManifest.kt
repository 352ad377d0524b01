/*
 * Holds a landscape manifest: its metadata, pan limits, per-orientation pivot and size, optional
 * UI and action models, and a list of views, all read from and written to JSON. deserialize parses
 * a string, readJson fills every field and rebuilds the views, and only then is seal called. The
 * first entry of the view list is the default view. writeJson merges that view into the top-level
 * map next to the manifest fields and puts any further views, with their ids, under "views".
 * Orientation infos and views are registered as inter-thread children on set or add and
 * unregistered on replace or clear.
 */
package yo.lib.mp.model.landscape

import json.JsonUtil

import log.ErrorLog

import rs.lib.mp.pixi.Point

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.core.thread.ThreadedObject

import convert.JsonConvert

import math.MathUtil

import yo.lib.mp.model.landscape.ui.LandscapeActions
import yo.lib.mp.model.landscape.ui.LandscapePropertiesUi
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi

class LandscapeManifest : ThreadedObject() {

    /**
     * Backing list for views. Index 0 is the default view, and the constructor and readJson each
     * leave at least one entry.
     */
    private val _views = ArrayList<LandscapeViewManifest>()

    /**
     * Landscape type, "picture" when the json has no type.
     */
    var type: String? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertSeal()
            assertThread()
            if (field == value) return
            field = value
        }

    var name: String? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
        }

    /**
     * Unlike type and name, this is a plain field with no seal or thread checks. readJson takes it
     * from "panDown" and defaults to true.
     */
    @JvmField
    var isPanDownAllowed = true

    /**
     * NaN when the JSON has no "yMinPan" key, because readJson uses getFloatOr with a NaN
     * fallback. yMaxPan below works the same way.
     */
    var yMinPan = Float.NaN

    var yMaxPan = Float.NaN

    var version = 1
        private set

    /**
     * A new manifest starts at CURRENT_FORMAT_VERSION (2), but readJson falls back to 1 when
     * "formatVersion" is absent, so a read manifest can report an older format.
     */
    var formatVersion = CURRENT_FORMAT_VERSION
        private set

    var isPublishingAllowed = false

    @JvmField
    var coverId: String? = null


    /**
     * Properties Sheet UI models.
     */
    var propertiesUi: LandscapePropertiesUi? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }

    /**
     * Landscape surprise menu UI models.
     */
    var surpriseMenuUi: LandscapeSurpriseMenuUi? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }

    var toOverlayCopyrightBar = false

    var actions: LandscapeActions? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }

    /**
     * The setter unregisters the old info and registers the new one, so the inter-thread children
     * hold at most the current info. Assigning null only unregisters.
     */
    private var landscapeInfo: OrientationInfo? = null
        set(value) {
            assertSeal()
            assertThread()
            val old = field
            if (old != null) removeInterThreadChild(old)
            if (value != null) addInterThreadChild(value)
            field = value
        }

    private var portraitInfo: OrientationInfo? = null
        set(value) {
            assertSeal()
            assertThread()
            val old = field
            if (old != null) removeInterThreadChild(old)
            if (value != null) addInterThreadChild(value)
            field = value
        }


    /**
     * Thread protection is off only while the default view is added, so every manifest has a
     * views[0] from the start.
     */
    init {
        setThreadProtected(false)
        addView(LandscapeViewManifest(this))
        setThreadProtected(true)
    }

    /**
     * Appends the view and registers it as an inter-thread child. This method has no seal check.
     */
    fun addView(view: LandscapeViewManifest) {
        _views.add(view)
        addInterThreadChild(view)
    }

    /**
     * Unregisters each view before emptying the list, so no stale child registrations remain.
     */
    fun clearViews() {
        for (view in _views) removeInterThreadChild(view)
        _views.clear()
    }

    /**
     * Reads index 0 of the list directly, so it throws if the list was emptied by clearViews and
     * nothing was added after.
     */
    fun getDefaultView(): LandscapeViewManifest {
        return views[0]
    } 

    // orientation: 1 is portrait, 2 is landscape
    fun getOrientationInfo(orientation: Int): OrientationInfo? {
        // Any value other than 1 or 2 throws IllegalArgumentException. For example, 0 gives the
        // message "orientation=0".
        assertThread()
        return when (orientation) {
            2 -> landscapeInfo
            1 -> portraitInfo
            else -> throw IllegalArgumentException("orientation=" + orientation)
        }
    }

    /**
     * Assigning through the private properties runs their setters, so child registration follows
     * the new value, and null clears that orientation.
     */
    fun setOrientationInfo(orientation: Int, info: OrientationInfo?) {
        assertSeal()
        assertThread()
        when (orientation) {
            2 -> landscapeInfo = info
            1 -> portraitInfo = info
            else -> throw IllegalArgumentException("orientation=" + orientation)
        }
    }

    fun hasView(viewId: String): Boolean {
        assertThread()
        // Compares each view's id with == and stops at the first match.
        val view = views.firstOrNull { it.id == viewId }
        return view != null
    }

    fun copy(): LandscapeManifest {
        assertThread()
        // copy does not call seal on the result.
        val result = LandscapeManifest()
        result.isPublishingAllowed = this.isPublishingAllowed
        result.version = this.version
        result.formatVersion = this.formatVersion
        result.type = this.type
        result.name = this.name
        result.isPanDownAllowed = this.isPanDownAllowed
        result.yMinPan = this.yMinPan
        result.yMaxPan = this.yMaxPan
        result.toOverlayCopyrightBar = this.toOverlayCopyrightBar
        // The UI and action models are assigned by reference, so the copy and the source share
        // these objects.
        result.propertiesUi = this.propertiesUi
        result.surpriseMenuUi = this.surpriseMenuUi
        result.actions = this.actions
        // Orientation infos are copied through OrientationInfo.copy, which gives the result its
        // own Point instances.
        result.portraitInfo = this.portraitInfo?.copy()
        result.landscapeInfo = this.landscapeInfo?.copy()
        // Drops the default view made by the constructor, then copies each source view with result
        // as its parent, so both manifests have the same number of views in the same order.
        result.clearViews()
        for (view in views) result.addView(view.copy(result))
        return result
    }

    fun serializeToString(): String {
        val writer = LinkedHashMap<String, JsonElement>()
        // Builds the same JSON as toString but without the assertThread call.
        writeJson(writer)
        return JsonUtil.stringify(JsonObject(writer))
    }

    fun deserialize(string: String) {
        val manifest = JsonUtil.parse(string)
        val landscapeJson = JsonConvert.toJsonObject(manifest)
        // readJson throws when the JSON yields no views. In that case seal is never reached.
        this.readJson(landscapeJson)
        seal()
    }

    /**
     * Writes an object under name with "pivot" {x, y} and undisclosedSize {width, height}, each
     * value rounded to an Int. Pivot keys are written before the width check, so a NaN width
     * throws after the map has been partly filled.
     */
    private fun writeOrientationJson(info: OrientationInfo, writer: MutableMap<String, JsonElement>, name: String) {
        assertThread()
        val landscapeWriter = JsonUtil
        @Suppress("NAME_SHADOWING")
        val writer = landscapeWriter.getOrCreateMap(writer, name)
        val pivotWriter = landscapeWriter.getOrCreateMap(writer, "pivot")
        JsonUtil.putInt(pivotWriter, "x", MathUtil.round(info.pivot.toArray()[0]))
        JsonUtil.putInt(pivotWriter, "y", MathUtil.round(info.pivot.toArray()[1]))
        if (info.undisclosedSize.x.isNaN()) {
            throw RuntimeException("width missing")
        }
        val undisclosedSizeWriter = landscapeWriter.getOrCreateMap(writer, KEY_UNDISCLOSED_SIZE)
        JsonUtil.putInt(undisclosedSizeWriter, KEY_WIDTH, MathUtil.round(info.undisclosedSize.x))
        JsonUtil.putInt(undisclosedSizeWriter, KEY_HEIGHT, MathUtil.round(info.undisclosedSize.y))

    }

    /**
     * Returns null when the orientation key is missing. Pivot coordinates default to 0. If
     * undisclosedSize is present without "width", the problem is reported and the whole
     * orientation is dropped as null instead of being read without a width.
     */
    private fun readOrientationJson(landscapeJson: JsonObject, name: String): OrientationInfo? {
        assertThread()
        val landscapeReader = JsonUtil
        val orientationJson = landscapeReader.getElement(landscapeJson, name) ?: return null
        val pivotJson = landscapeReader.getElement(orientationJson, "pivot")
        val info = OrientationInfo()
        info.pivot = Point(JsonUtil.getInt(pivotJson, "x", 0), JsonUtil.getInt(pivotJson, "y", 0))
        val undisclosedSizeJson = landscapeReader.getElement(orientationJson, KEY_UNDISCLOSED_SIZE)
        val undisclosedSize = rs.lib.mp.pixi.Point()
        if (undisclosedSizeJson != null && !JsonUtil.hasKey(undisclosedSizeJson, "width")) {
            ErrorLog.report(IllegalStateException("width missing"))
            return null
        }
        // Width and height are rounded, then stored as Float, so fractional sizes in the JSON do
        // not survive a read.
        undisclosedSize.x = MathUtil.round(JsonUtil.getFloat(undisclosedSizeJson, "width")).toFloat()
        undisclosedSize.y = MathUtil.round(JsonUtil.getFloat(undisclosedSizeJson, "height")).toFloat()
        info.undisclosedSize = undisclosedSize
        return info
    }

    private fun readActions(landscapeJson: JsonObject, name: String): LandscapeActions? {
        assertThread()
        // Each of the three read helpers returns null when its array key is absent, which clears
        // the matching property in readJson.
        val array = JsonUtil.getArray(landscapeJson, name) ?: return null
        val actions = LandscapeActions()
        actions.readJson(array)
        return actions
    }

    private fun readPropertiesUi(landscapeJson: JsonObject, name: String): LandscapePropertiesUi? {
        assertThread()
        val array = JsonUtil.getArray(landscapeJson, name) ?: return null
        val propertiesUi = LandscapePropertiesUi()
        propertiesUi.readJson(array)
        return propertiesUi
    }

    private fun readSurpriseMenuUi(landscapeJson: JsonObject, name: String): LandscapeSurpriseMenuUi? {
        assertThread()
        val array = JsonUtil.getArray(landscapeJson, name) ?: return null
        val surpriseMenuUi = LandscapeSurpriseMenuUi()
        surpriseMenuUi.readJson(array)
        return surpriseMenuUi
    }

    fun readJson(node: JsonObject) {
        assertThread()
        // A missing "type" becomes "picture". An absent "name" sets name to null.
        val type = JsonUtil.getString(node, "type") ?: "picture"
        this.isPublishingAllowed = JsonUtil.getBoolean(node, "allowPublish", false)
        name = JsonUtil.getString(node, "name")
        this.type = type
        version = JsonUtil.getInt(node, "version", 1)
        formatVersion = JsonUtil.getInt(node, "formatVersion", 1)
        toOverlayCopyrightBar = JsonUtil.getBoolean(node, "overlayCopyrightBar", false)
        isPanDownAllowed = JsonUtil.getBoolean(node, "panDown", true)
        yMinPan = JsonUtil.getFloatOr(node, "yMinPan", Float.NaN)
        yMaxPan = JsonUtil.getFloatOr(node, "yMaxPan", Float.NaN)
        // Both orientations are reassigned on every read, so an info from an earlier read is
        // dropped when its key is now absent.
        portraitInfo = readOrientationJson(node, "portrait")
        landscapeInfo = readOrientationJson(node, "landscape")
        propertiesUi = readPropertiesUi(node, "propertiesUi")
        surpriseMenuUi = readSurpriseMenuUi(node, "surpriseMenuUi")
        actions = readActions(node, "actions")

        // Rebuilds all views. The root object itself is read as the default view without setting
        // an id, then each "views" entry becomes another view with its "id".
        clearViews()
        val view = LandscapeViewManifest(this)
        view.readJson(node)
        addView(view)
        val viewsNode = JsonUtil.getArray(node, "views")
        if (viewsNode != null) {
            for (i in 0 until viewsNode.size) {
                val viewNode = JsonConvert.toJsonObject(viewsNode[i])
                val view = LandscapeViewManifest(this)
                view.id = JsonUtil.getString(viewNode, "id")
                view.readJson(viewNode)
                addView(view)
            }
        }
        if (views.size == 0) throw IllegalStateException("myViews size is 0")
    }


    /**
     * Clears both orientation infos through their setters, which unregisters them as children.
     */
    fun resetDisplayModeParams() {
        assertThread()
        this.landscapeInfo = null
        this.portraitInfo = null
    }

    /**
     * Pivot and undisclosed size for one orientation. Both are lateinit, so reading either before
     * it is assigned throws.
     */
    class OrientationInfo : ThreadedObject() {

        private lateinit var _undisclosedSize: rs.lib.mp.pixi.Point

        var undisclosedSize: rs.lib.mp.pixi.Point
            get() {
                assertThread()
                return _undisclosedSize
            }
            set(value) {
                assertThread()
                assertSeal()
                _undisclosedSize = value
            }

        private lateinit var _pivot: Point

        var pivot: Point
            get() {
                assertThread()
                return _pivot
            }
            set(value) {
                assertThread()
                assertSeal()
                _pivot = value
            }

        /**
         * Copies only what is initialized, into new Point instances. An unset field stays unset in
         * the copy instead of throwing.
         */
        fun copy(): OrientationInfo {
            val result = OrientationInfo()
            if (this::_pivot.isInitialized) {
                result._pivot = Point()
                result._pivot.assign(_pivot)
            }
            if (this::_undisclosedSize.isInitialized) {
                result._undisclosedSize = rs.lib.mp.pixi.Point()
                result._undisclosedSize.copyFrom(_undisclosedSize)
            }

            return result
        }

        /**
         * Two infos are equal when the rounded pivot x and y and the rounded width and height all
         * match.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is OrientationInfo) return false
            if (this === other) return true
            return (MathUtil.round(pivot.toArray()[0]) == MathUtil.round(other.pivot.toArray()[0])
                    && MathUtil.round(pivot.toArray()[1]) == MathUtil.round(other.pivot.toArray()[1])
                    && MathUtil.round(undisclosedSize.y) == MathUtil.round(other.undisclosedSize.y)
                    && MathUtil.round(undisclosedSize.x) == MathUtil.round(other.undisclosedSize.x))
        }

        override fun hashCode(): Int {
            // Combines the pivot and size hashes with the usual factor of 31.
            var hash = pivot.hashCode()
            hash = hash * 31 + undisclosedSize.hashCode()
            return hash
        }
    }

    /**
     * Returns the backing list itself, so changes made through it skip the child registration done
     * by addView and clearViews.
     */
    val views: MutableList<LandscapeViewManifest>
        get() {
            return _views
        }

    companion object {
        /**
         * Keys shared by writeOrientationJson and readOrientationJson, although the reader still
         * uses literal "width" and "height".
         */
        const val CURRENT_FORMAT_VERSION = 2
        const val KEY_WIDTH = "width"
        const val KEY_UNDISCLOSED_SIZE = "undisclosedSize"
        const val KEY_HEIGHT = "height"
    }


    override fun toString(): String {
        assertThread()
        // Produces the same JSON as serializeToString, with a thread check first.
        val writer = LinkedHashMap<String, JsonElement>()
        this.writeJson(writer)
        return JsonUtil.stringify(JsonObject(writer))
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        JsonUtil.putBoolean(map, "allowPublish", isPublishingAllowed, false)
        // Version and the boolean fields are passed together with the same defaults readJson falls
        // back to.
        JsonUtil.putIntWithDefault(map, "version", version, 1)
        // Always written: readJson takes a missing key for the older format 1.
        JsonUtil.putInt(map, "formatVersion", formatVersion)
        JsonUtil.putString(map, "type", type)
        JsonUtil.putString(map, "name", name)
        JsonUtil.putBoolean(map, "overlayCopyrightBar", toOverlayCopyrightBar, false)
        JsonUtil.putBoolean(map, "panDown", isPanDownAllowed, true)
        JsonUtil.putFloat(map, "yMinPan", yMinPan)
        JsonUtil.putFloat(map, "yMaxPan", yMaxPan)
        // An orientation is written only when it is set, and readJson turns a missing key back
        // into null.
        val portraitJson = portraitInfo
        if (portraitJson != null) {
            this.writeOrientationJson(portraitJson, map, "portrait")
        }
        val landscapeJson = landscapeInfo
        if (landscapeJson != null) {
            this.writeOrientationJson(landscapeJson, map, "landscape")
        }
        // Each model writes itself as one JSON element under the key that its read helper looks
        // up.
        propertiesUi?.let { map["propertiesUi"] = it.writeJson() }
        surpriseMenuUi?.let { map["surpriseMenuUi"] = it.writeJson() }
        actions?.let { map["actions"] = it.writeJson() }
        // The default view is written into the same map as the manifest fields, the others into
        // "views", each with its "id".
        views[0].writeJson(map)
        if (views.size > 1) map["views"] = JsonArray(views.drop(1).map { view ->
            val viewMap = LinkedHashMap<String, JsonElement>()
            JsonUtil.putString(viewMap, "id", view.id)
            view.writeJson(viewMap)
            JsonObject(viewMap)
        })
    }

}
