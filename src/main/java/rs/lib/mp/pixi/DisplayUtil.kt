/*
 * Static helpers for walking and changing a tree of DisplayObject and DisplayContainer nodes.
 * Measuring, colour transforms, cloning, path lookup and the debug dump all recurse through
 * DisplayContainer.children. Measuring and colour transforms skip invisible children, while
 * cloning and dumping do not. Size reads and writes go through the Sizeable interface, so objects
 * without it read as zero and ignore size writes. Path lookup compares NameHasher hashes of each
 * '/'-separated segment with each child's nameHash.
 */
package rs.lib.mp.pixi

import app.controls.UiControl
import report.ErrorReporter
import app.font.TextField
import naming.NameHasher
import ui.layout.RsBox
import math.MathUtil
import device.DeviceInfo
import rs.core.severe
import rs.lib.mp.gl.actor.PhysicsActor

@Suppress("unused")
object DisplayUtil {

	/**
	 * Raises each component of point to at least the width and height of d, then recurses into
	 * visible children. Child positions are never added, so the result is the largest single size
	 * found, not a bounding box.
	 */
	private fun growToSize(d: DisplayObject, point: Point) {
		point.toArray()[0] = MathUtil.max(point.toArray()[0], DisplayUtil.widthOf(d))
		point.toArray()[1] = MathUtil.max(point.toArray()[1], DisplayUtil.heightOf(d))
		if (d !is DisplayContainer) return
		var child: DisplayObject
		val l = d.children.size
		var i = 0
		while (i < l) {
			child = d.children.get(i)
			if (child.isVisible) DisplayUtil.growToSize(child, point)
			i++
		}
	}

	/**
	 * indent is the line prefix, which grows by two spaces per level. depth is passed down incremented
	 * but never read.
	 */
	private fun dumpTree(d: DisplayObject, indent: String, depth: Float): String {
		var dump = "" + indent
		var name: String?
		if (!d.isVisible) dump += "[INVISIBLE]"
		name = d.name

		val isMc = d is MovieClip
		if (isMc) dump += "[MovieClip] "
		// Unnamed objects are listed under their class's simple name.
		if (name == null) name = d::class.simpleName
		// If building the position text throws, the error is logged with the raw coordinates and
		// the dump goes on without that part.
		try {
			dump += "" + name + ", x=" + d.x + ", y=" + d.y
		} catch (e: RuntimeException) {
			val x = d.x
			val y = d.y
			severe(e.toString() + " o.x=" + x + ", o.y=" + y + ", name=" + name)
		}

		if (d is DisplaySprite) {
			dump += ", width=" + d.width + ", height=" + d.height
		} else if (d is Sizeable) {
			dump += ", width=" + d.width + ", height=" + d.height
		}
		if (d.pivotX != 0f || d.pivotY != 0f) dump += ", pivotX=" + d.pivotX + ", pivotY=" + d.pivotY
		// Rotation is held in radians and printed in degrees, so 1.5708 prints as about 90.
		if (!d.rotation.isNaN() && d.rotation != 0f) dump += ", angle=" + d.rotation * 180f / Math.PI

		if (d is PhysicsActor) {
			dump += ", actor.z=" + d.worldZ
		}

		if (!d.pseudoZ.isNaN()) {
			dump += ", pseudoZ=" + d.pseudoZ
		}

		if (d is RsBox) {
			dump += ", size: " + d.width + ", " + d.height
		}

		if (isMc) {
			val mc = d as MovieClip
			val frame = mc.getCurrentIndex()
			val length = mc.getFrameCount()
			dump += ", currentFrame=" + frame + ", numFrames=" + length
		}
		if (d.alpha != 1f) dump += ", alpha=" + d.alpha
		var scaleX = 0f
		var scaleY = 0f
		scaleX = d.scaleX
		scaleY = d.scaleY
		// Scale goes on its own indented line, and only when either axis differs from 1.
		if (scaleX != 1f || scaleY != 1f) dump += "\n" + indent + "scaleX=" + scaleX + ", scaleY=" + scaleY
		dump += "\n"
		// Only containers recurse. Unlike growToSize, invisible children are dumped too.
		if (d !is DisplayContainer) return dump
		var child: DisplayObject
		val len = d.children.size
		var i = 0
		while (i < len) {
			child = d.children.get(i)
			dump += DisplayUtil.dumpTree(child, indent + "  ", depth + 1)
			i++
		}
		return dump
	}

	/**
	 * A sprite takes the transform and ends the descent there. Containers pass it only to children
	 * visible at call time, so hidden ones keep whatever transform they had. A null transform or a
	 * null object does nothing.
	 */
	@JvmStatic
	fun setColorTransformRecursive(d: DisplayObject?, colorTransform: FloatArray?) {
		if (colorTransform == null) return
		if (d is DisplaySprite) {
			d.setColorTransform(colorTransform)
			return
		}
		if (d !is DisplayContainer) return
		val l = d.children.size
		var i = 0
		while (i < l) {
			val child: DisplayObject = d.getChildAt(i)
			if (child.isVisible) DisplayUtil.setColorTransformRecursive(child, colorTransform)
			i++
		}
	}

	/**
	 * Writes into [outPoint] the largest width and height found on [dob] and its visible descendants.
	 * @param outPoint out vector
	 */
	@JvmStatic
	fun measureSize(dob: DisplayObject, outPoint: Point) {
		// Zeroed first because growToSize only ever increases the values.
		outPoint.toArray()[0] = 0f
		outPoint.toArray()[1] = 0f
		DisplayUtil.growToSize(dob, outPoint)
	}

	/**
	 * Adds child when nest is true and removes it when false, returning early if the attachment
	 * already matches. Attachment is judged by child.parent != null, so a child held by some other
	 * container already counts as nested and is not moved. An index of -1 appends; any other value
	 * inserts at that position.
	 */
	@JvmStatic
	fun nestChild(parent: DisplayContainer?, child: DisplayObject?, nest: Boolean, index: Int = -1) {
		if (child == null) return
		if (parent == null) {
			severe("UiUtil.nest(), parent is null")
			return
		}
		val childNested = child.parent != null
		val flag = childNested == nest
		if (flag) return
		if (nest) {
			if (index == -1) parent.addChild(child) else parent.addChildAt(child, index)
		} else parent.removeChild(child)
	}

	/**
	 * Get the copy of the dob - the clone based on same TextureRegions as original dob
	 */
	fun cloneObject(dob: DisplayObject): DisplayObject {
		// Only name, position and pivot are copied, plus size for sprites; alpha, scale, rotation
		// and visibility are not carried over. Containers are cloned deeply, every child included
		// whether visible or not. Any other type throws IllegalStateException.
		var dob = dob
		if (dob is MovieClip) {
			val mc = MovieClip(dob.frames)
			mc.name = dob.name
			mc.x = dob.x
			mc.y = dob.y
			mc.pivotX = dob.pivotX
			mc.pivotY = dob.pivotY
			dob = mc
		} else if (dob is DisplaySprite) {
			val sprite = DisplaySprite(dob.requireRegion())
			sprite.name = dob.name
			sprite.x = dob.x
			sprite.y = dob.y
			sprite.updateVertices(dob.width, dob.height)
			sprite.pivotX = dob.pivotX
			sprite.pivotY = dob.pivotY
			dob = sprite
		} else {
			if (dob !is DisplayContainer) throw IllegalStateException("DisplayUtil.clone() unexpected dob type")
			val s = dob
			dob = DisplayContainer()
			dob.name = s.name
			dob.x = s.x
			dob.y = s.y
			dob.pivotX = s.pivotX
			dob.pivotY = s.pivotY
			for (child in s.children) {
				dob.addChild(checkNotNull(DisplayUtil.cloneObject(child)))
			}
		}
		return dob
	}

	/**
	 * Centres a rectangle on the measured size, at least 30 scaled units per side. With scale 2
	 * and content 20x100, width becomes 60 and height stays 100, giving x = 10 - 30 = -20 and y =
	 * 50 - 50 = 0.
	 */
	fun getCenteredHitArea(dob: DisplayObject): Rectangle {
		val size = Point()
		DisplayUtil.measureSize(dob, size)
		var width = MathUtil.max(size.toArray()[0], DeviceInfo.scale() * 30)
		var height = MathUtil.max(size.toArray()[1], DeviceInfo.scale() * 30)
		return Rectangle(size.toArray()[0] / 2 - width / 2, size.toArray()[1] / 2 - height / 2, width, height)
	}

	/**
	 * Find DisplayObject by path
	 * Path uses '/' as path separator
	 */
	fun findByPath(d: DisplayObject?, path: String): DisplayObject? {
		// Null and non-container objects have no children to search, so the lookup ends with null.
		if (d !is DisplayContainer) return null
		var match: DisplayObject? = null
		var name: String = path
		var path: String? = path
		// Splits at the first '/': the head is looked up among direct children and any remainder
		// is resolved from the match. For "a/b/c", the head is "a" and the remainder is "b/c".
		val i = path!!.indexOf("/")
		if (i != -1) {
			name = path.substring(0, i)
			path = path.substring(i + 1)
		} else path = null
		val hash = NameHasher.hash(name)
		// The first child with an equal hash wins, so duplicate names, or different names that
		// share a hash, resolve to the earliest child.
		for (child in d.children) {
			val childHash = child.nameHash
			if (childHash == hash) {
				match = child
				break
			}
		}
		if (path == null) return match
		// If no child matched, match is null and the recursive call returns null, so a missing
		// segment anywhere yields null.
		return DisplayUtil.findByPath(match, path)
	}

	/**
	 * checkNotNull throws IllegalStateException when the path is missing or leads to something
	 * other than a DisplaySprite.
	 */
	fun requireImageByPath(parent: DisplayObject, path: String): DisplaySprite {
		val image = findImageByPath(parent, path)
		checkNotNull(image)
		return image
	}

	fun findImageByPath(parent: DisplayObject, path: String): DisplaySprite? {
		val d: DisplayObject? = DisplayUtil.findByPath(parent, path)
		return if (d is DisplaySprite) d else null
	}

	/**
	 * Starts at the root with an empty indent and produces one line per object, in depth-first
	 * order.
	 */
	fun toDebugString(o: DisplayObject): String {
		return DisplayUtil.dumpTree(o, "", 1f)
	}

	fun heightOf(dob: DisplayObject): Float {
		return if (dob is Sizeable) dob.height else 0f
	}

	/**
	 * Only a UiControl reports a max X; every other object yields 0.
	 */
	fun maxXOf(dob: DisplayObject): Float {
		return if (dob is UiControl) dob.getMaxX() else 0f
	}

	fun widthOf(dob: DisplayObject): Float {
		return if (dob is Sizeable) dob.width else 0f
	}

	/**
	 * Command layout recomputing
	 */
	fun relayout(dob: DisplayObject) {
		// Objects that are not UiControl are left untouched.
		if (dob is UiControl) {
			dob.validate()
		}
	}

	/**
	 *
	 * @param container container candidate
	 * @param dob dob to check
	 * @return whether dob is in a parents tree
	 */
	fun isInside(container: DisplayObject, dob: DisplayObject?): Boolean {
		// The walk starts at dob itself, so an object counts as inside itself, and a null dob
		// returns false.
		var dob: DisplayObject? = dob
		while (dob != null) {
			if (dob === container) return true
			dob = dob.parent
		}
		return false
	}

	fun setHeightOf(dob: DisplayObject, value: Float) {
		if (dob is Sizeable) dob.height = value
	}

	/**
	 * Position and size dob
	 */
	fun placeAt(dob: DisplayObject, x: Int, y: Int, width: Int, height: Int) {
		dob.x = x.toFloat()
		dob.y = y.toFloat()
		DisplayUtil.setSizeOf(dob, width.toFloat(), height.toFloat())
	}

	fun setSizeOf(dob: DisplayObject?, width: Float, height: Float) {
		if (dob == null) return
		if (dob is Sizeable) dob.setSize(width, height)
	}

	fun setWidthOf(dob: DisplayObject, value: Float) {
		if (dob is Sizeable) dob.width = value
	}

	/**
	 * Shows text in txt with wrapWidth cleared. If the result is wider than maxWidth, one trailing
	 * character is dropped at a time and "..." is appended until it fits; "Hello" tries "Hell...",
	 * then "Hel...", and so on. It stops after 200 tries or when the text is empty. A NaN maxWidth
	 * is reported and leaves txt unchanged.
	 */
	fun wrapTextToField(txt: TextField, text: String?, maxWidth: Float) {
		@Suppress("NAME_SHADOWING") var text: String = text ?: ""
		if (text == null) text = ""
		if (maxWidth.isNaN()) {
			ErrorReporter.report(IllegalStateException("HeaderLocationButton.wrapTextToField(), maxWidth is not NaN."))
			return
		}
		txt.wrapWidth = Float.NaN
		txt.text = text
		if (txt.width > maxWidth) {
			var i = 0
			while (i < 200 && text.length != 0) {
				text = text.substring(0, text.length - 1)
				txt.text = text + "..."
				if (txt.width <= maxWidth) break
				i++
			}
			// i ends at 200 only when all tries were used; an emptied text or a fitting text
			// leaves the loop earlier.
			if (i == 200) {
				ErrorReporter.report(IllegalStateException("HeaderLocationButton.wrapTextToField(), too many iterations."))
			}
			return
		}
	}
}
