/*
 * Holds an ordered list of child display objects and keeps their inherited state in step with the
 * container. Adding, moving and removing a child rewires its parent and stage links. Adding also
 * invalidates the child's world alpha, clip rect, transform and visibility, and updates its
 * enabled state and color transform. The invalidate methods recurse down the subtree. Per-frame
 * updates, drag notifications, hit tests and color transform updates fan out from the container to
 * its children. Disposing the container disposes the whole subtree first. Name lookups compare
 * hashes from NameHasher, and an optional tile can outline the hit rect.
 */
package rs.lib.mp.pixi

import color.ColorTransforms
import debug.DebugFlags
import naming.NameHasher
import rs.core.severe

open class DisplayObjectContainer : DisplayObject() {
    val children = ArrayList<DisplayObject>()
    /**
     * Scratch copy of children reused by frameUpdate, so the real list can change while children
     * update.
     */
    val childrenTemp = ArrayList<DisplayObject>()
    private var isReported = false
    /**
     * Value handed out by compositeColorTransform. It is either this node's own transform, the
     * parent's array, or the concatenated buffer, depending on which exist.
     */
    private var lastColorTransform: FloatArray? = null

    init {
        isRenderable = false
    }


    open fun addChild(child: DisplayObject) {
        if (!this.isReported) {
            this.isReported = true
        }
        // A child has a single parent, so it is first taken out of its old container. Its links
        // and inherited state are then reset against this container, and it is appended at the
        // end.
        val parent = child.parent
        if (parent != null) {
            parent.removeChild(child)
        }

        child.parent = this
        child.invalidateWorldAlpha()
        child.invalidateWorldClipRect()
        child.invalidateWorldTransform(true)
        child.invalidateWorldVisible()
        child.updateWorldEnabled()
        child.updateColorTransform()
        child.stageRoot = this.stage
        this.children.add(child)
        child.afterAdded()
    }

    open fun addChildAt(child: DisplayObject, index: Int) {
        threadController.dispatchChangeFlag()
        // Valid indexes run from -1 to size, and both -1 and size mean append.
        if (index < -1 || index > this.children.size) {
            throw IndexOutOfBoundsException()
        }
        val parent = child.parent
        // An existing child is only moved, and invalidation and stage updates are skipped. After
        // the removal the list is one shorter, so an index at or past the new size appends. For
        // example, [A,B,C] with addChildAt(A, 3) gives [B,C,A].
        if (parent == this) {
            this.children.remove(child)
            if (index == -1 || index >= this.children.size) {
                this.children.add(child)
            } else {
                this.children.add(index, child)
            }
            return
        }
        if (parent != null) {
            parent.removeChild(child)
        }
        if (index == -1 || index == this.children.size) {
            this.children.add(child)
        } else {
            this.children.add(index, child)
        }

        child.parent = this
        child.invalidateWorldAlpha()
        child.invalidateWorldClipRect()
        child.invalidateWorldTransform(true)
        child.invalidateWorldVisible()
        child.updateWorldEnabled()
        child.updateColorTransform()
        child.stageRoot = stageRoot
        child.afterAdded()

    }

    /**
     * A second call only logs and returns. The hook runs while children are still attached, and
     * the subtree is disposed before the container's own dispose.
     */
    override fun dispose() {
        if (isDisposed) {
            severe("DisplayObjectContainer() Attempt to dispose for the second time, name=${this.name}")
            return
        }
        doBeforeChildrenDispose()
        // Each child is removed from the list and detached before it is disposed, so the loop
        // ends and the child's dispose does not look for itself in the list.
        while (this.children.isNotEmpty()) {
            this.children.removeFirst().also { it.parent = null }.dispose()
        }
        super.dispose()
    }

    /**
     * Always disposes the first child and expects each dispose to take that child out of children.
     * Passes are capped at the starting count and stop once the list is empty. The container
     * itself stays alive.
     */
    fun disposeChildren() {
        threadController.dispatchChangeFlag()
        var i = 0
        val n = this.children.size
        while (i < n) {
            if (this.children.size == 0) {
                break
            }
            val child = this.children[0]
            child.dispose()
            i++
        }
    }

    /**
     * Hook called from the stageRoot setter whenever a non-null stage is set.
     */
    protected open fun doAfterChildrenAdded() {
    }

    /**
     * Hook run by dispose before any child is disposed.
     */
    protected open fun doBeforeChildrenDispose() {
    }

    override fun doAfterHitRectChange() {
        super.doAfterHitRectChange()
        updateHitRectQuad()
    }

    /**
     * Children are notified before the container itself.
     */
    override fun dragged() {
        var i = 0
        val n = this.children.size
        while (i < n) {
            this.children[i].dragged()
            i++
        }
        super.dragged()
    }

    override fun frameUpdate(frameTime: Long) {
        super.frameUpdate(frameTime)
        threadController.dispatchChangeFlag()
        // Iterating a copy lets a child add or remove siblings during its update without breaking
        // the loop. A child removed mid-frame still gets this frame's update.
        childrenTemp.clear()
        childrenTemp.addAll(this.children)
        for (child in childrenTemp) {
            child.frameUpdate(frameTime)
        }
    }

    /**
     * Tile outlining hitRect, which exists only while updateHitRectQuad decides it should be
     * shown.
     */
    var hitRectQuad: DisplayTile? = null

    /**
     * Setting the same value does nothing; a change adds or removes the hit rect tile.
     */
    var showHitRect = false
        set(value) {
            if (field == value) return
            field = value
            updateHitRectQuad()
        }


    fun getChildAt(index: Int): DisplayObject {
        return this.children[index]
    }

    /**
     * Matches direct children by the hash of the name, and the first match wins. It throws
     * IllegalStateException through error() when nothing matches.
     */
    fun getChildByName(name: String): DisplayObject {
        val nameHash = NameHasher.instance.hash(name)
        val rs = this.children.find { it.nameHash == nameHash }
        if (rs == null) {
            error("$name missing")
        }
        return rs
    }

    fun getChildByNameOrNull(name: String): DisplayObject? {
        val nameHash = NameHasher.instance.hash(name)
        return this.children.find { it.nameHash == nameHash }
    }

    /**
     * Depth-first search in which each child is checked before its own subtree. An earlier
     * sibling's whole subtree is searched before any later sibling.
     */
    fun getChildByNameOrNullRecursive(name: String): DisplayObject? {
        val nameHash = NameHasher.instance.hash(name)
        for (child in this.children) {
            if (child.nameHash == nameHash) {
                return child
            }
            if (child is DisplayObjectContainer) {
                val rs = child.getChildByNameOrNullRecursive(name)
                if (rs != null) {
                    return rs
                }
            }
        }
        return null
    }

    /**
     * Compares plain names rather than hashes, and returns -1 when none matches.
     */
    fun getChildIndexByName(name: String) = children.indexOfFirst { it.name == name }

    /**
     * Reading recomputes the transform first if it was invalidated. The result is null only when
     * neither this node nor its parent chain has a transform. Writing stores the array in the base
     * class and also makes it the value handed out here.
     */
    override var compositeColorTransform: FloatArray?
        get() {
        if (this.isColorTransformInvalid) {
            this.updateColorTransform()
        }
        return this.lastColorTransform
    }
        set(ct) {
        super.compositeColorTransform = ct
        this.lastColorTransform = ct
    }

    /**
     * A container that wants its own hit test uses only the base test. Otherwise it is hit when
     * any visible child is hit, with children checked in index order.
     */
    override fun globalHitTest(x: Float, y: Float): Boolean {
        if (wantHitTest()) return super.globalHitTest(x, y)
        var i = 0
        val n = this.children.size
        while (i < n) {
            val child = getChildAt(i)
            if (child.isVisible && child.globalHitTest(x, y)) {
                return true
            }
            i++
        }
        return false
    }

    fun hasChild(child: DisplayObject) = this.children.contains(child)

    fun hasChild(name: String, recursive: Boolean = false): Boolean {
        val it = if (!recursive) {
            getChildByNameOrNull(name)
        } else {
            getChildByNameOrNullRecursive(name)
        }
        return it != null
    }

    /**
     * Unlike the world invalidations below, this always walks the whole subtree.
     */
    override fun invalidateColorTransform() {
        for (child in this.children) {
            child.invalidateColorTransform()
        }
        this.isColorTransformInvalid = true
    }

    /**
     * Returns early when already invalid, on the assumption that the subtree was flagged together
     * with this node. This keeps repeated invalidations from walking the tree again.
     */
    override fun invalidateWorldAlpha() {
        if (this.isWorldAlphaInvalid) return
        super.invalidateWorldAlpha()

        for (child in this.children) {
            child.invalidateWorldAlpha()
        }
    }

    override fun invalidateWorldClipRect() {
        if (this.isWorldClipRectInvalid) return
        super.invalidateWorldClipRect()

        for (child in this.children) {
            child.invalidateWorldClipRect()
        }
    }

    /**
     * force bypasses the already-invalid guard and always recurses. addChild and addChildAt pass
     * true, so a newly attached subtree is flagged even if it was flagged before.
     */
    override fun invalidateWorldTransform(force: Boolean) {
        if (!force && this.isWorldTransformInvalid) return
        super.invalidateWorldTransform(force)
        for (child in this.children) {
            child.invalidateWorldTransform(force)
        }
    }

    override fun invalidateWorldVisible() {
        if (this.isWorldVisibleInvalid) return
        super.invalidateWorldVisible()

        for (child in this.children) {
            child.invalidateWorldVisible()
        }
    }

    /**
     * Regex.matches needs the whole name to match. Unnamed children are skipped, and only direct
     * children are checked.
     */
    fun queryChildren(regex: Regex): List<DisplayObject> {
        val rs = ArrayList<DisplayObject>()
        for (child in this.children) {
            val name = child.name
            if (name != null) {
                if (regex.matches(name)) {
                    rs.add(child)
                }
            }
        }
        return rs
    }

    /**
     * Throws when the child is not in this list. Parent and stage links are cleared before the
     * list removal, and afterRemoved runs last.
     */
    open fun removeChild(child: DisplayObject) {
        threadController.dispatchChangeFlag()
        val i = this.children.indexOf(child)
        if (i == -1) throw RuntimeException("child not found, child=${child}, this=$this")
        child.parent = null
        if (child.stageRoot != null) {
            child.stageRoot = null
        }
        this.children.removeAt(i)
        child.afterRemoved()
    }

    /**
     * The pass count is fixed at the start, and each pass removes whatever sits at index 0, so the
     * list empties from the front.
     */
    fun removeChildren() {
        threadController.dispatchChangeFlag()
        for (i in 0 until this.children.size) {
            removeChild(this.children[0])
        }
    }

    override var stageRoot: MpStage?
        get() = super.stageRoot
        set(stage) {
        super.stageRoot = stage
        var i = 0
        var n = this.children.size
        while (i < n) {
            val child = this.children[i]
            child.stageRoot = stage
            if (child.isDisposed) {
                i--
                n--
            }
            i++
        }
        if (stage != null) {
            this.doAfterChildrenAdded()
        }
    }

    /**
     * Chooses the composite from three cases. With no parent transform, the own one is used as is.
     * With no own transform, the parent's array is shared. With both present, they are
     * concatenated into a buffer that is created once and reused. Children then apply the new
     * value.
     */
    override fun updateColorTransform() {
        val parentCt = this.parent?.compositeColorTransform
        if (parentCt == null) {
            this.lastColorTransform = this.colorTransform
        } else if (this.colorTransform == null) {
            this.lastColorTransform = parentCt
        } else {
            var ct = super.compositeColorTransform
            if (ct == null) {
                ct = ColorTransforms.create()
                // Goes through the overridden setter, so the new buffer is also stored as
                // lastColorTransform.
                this.compositeColorTransform = ct
            }
            ColorTransforms.concat(checkNotNull(this.colorTransform), parentCt, ct)
            this.lastColorTransform = ct
        }
        this.isColorTransformInvalid = false
        var i = 0
        val n = this.children.size
        while (i < n) {
            val child = this.children[i]
            child.applyColorTransform()
            i++
        }
    }

    override fun updateWorldEnabled() {
        super.updateWorldEnabled()

        for (child in this.children) {
            child.updateWorldEnabled()
        }
    }

    /**
     * The tile should exist only when there is a hitRect and either showHitRect or the global
     * debug flag is on. It is created or removed only when that differs from whether it exists
     * now. It is then resized to hitRect on every call.
     */
    private fun updateHitRectQuad() {
        val hasHitRect = (this.hitRect != null) && (this.showHitRect || (DebugFlags.instance.isShowHitRects()))
        if (hasHitRect != (this.hitRectQuad != null)) {
            if (hasHitRect) {
                val quad = DisplayTile()
                quad.color = 0xFF0000
                // Added as an ordinary child, so it appears in children and in name lookups under
                // the name hitRect.
                addChild(quad)
                hitRectQuad = quad
            } else {
                removeChild(checkNotNull(this.hitRectQuad))
                hitRectQuad = null
            }
        }
        if (hasHitRect) {
            val quad = checkNotNull(this.hitRectQuad)
            val hitRect = checkNotNull(this.hitRect)
            quad.name = "hitRect"
            quad.x = hitRect.x
            quad.y = hitRect.y
            quad.width = hitRect.width
            quad.height = hitRect.height
        }
    }

}
