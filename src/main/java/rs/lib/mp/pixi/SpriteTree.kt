/*
 * Turns a tree of FbDob descriptor nodes plus one texture atlas into display objects on demand.
 * The constructor indexes every descendant whose registerFlag parses as true. getRoot lazily
 * builds the whole tree, findDisplayObject builds a named subtree, and tryCreate and
 * createFromName build single nodes. Images and movie clips become leaves, and every other node
 * type becomes an empty container. Region rectangles are scaled by the atlas scaleRatio. loadChild
 * and loadChildWithData read the descriptor stored in a parent's data and insert the new object in
 * descriptor order. dispose clears the index and disposes the shared atlas.
 */
package rs.lib.mp.pixi

import fb.FbDisplayObjectHolder
import fb.FbDob
import fb.FbRegion
import report.ErrorReporter
import rs.core.severe

class SpriteTree(texture: MpTexture, dobTree: FbDob) {
	companion object {
		/**
		 * The parent's data must hold an FbDisplayObjectHolder, otherwise this throws
		 * IllegalArgumentException.
		 */
		fun addChildInOrder(parent: DisplayObjectContainer, newChild: DisplayObject) {
			val data = parent.data as? FbDisplayObjectHolder ?: throw IllegalArgumentException("parent doesn't have fbDob")
			insertChildInOrder(parent, data.rootDob, newChild)
		}

		/**
		 * A single cursor j walks the descriptor children alongside the parent's existing
		 * children. Example: descriptor order a, b, c, existing children a, c, adding b. For i =
		 * 0, j stops on a without advancing. For i = 1, j passes a and reaches b, so b is inserted
		 * at index 1. Every existing child must be a DisplayObjectContainer, or the cast throws.
		 */
		private fun insertChildInOrder(parent: DisplayObjectContainer, dob: FbDob, child: DisplayObject) {
			val childCount = dob.childCount
			val count2 = parent.children.size;

			var childIndex = -1
			var outerLoopBreak = false
			var j = 0
			for (i in 0 until count2) {
				val c2 = parent.getChildAt(i) as DisplayObjectContainer
				while(j < childCount) {
					val c = dob.getChildAt(j)
					if (c.name == c2.name) break
					if (c.name == child.name) {
						childIndex = i
						outerLoopBreak = true
						break
					}
					j++
				}
				if (outerLoopBreak) break
			}

			parent.addChildAt(child, childIndex)
		}
	}

	private var root: DisplayObjectContainer? = null
	private var disposed = false
	private var texture: MpTexture = texture
	private val dobTree: FbDob = dobTree
	private var baseScale = 1f

	/**
	 * Filled only during construction. A repeated name keeps the node visited last.
	 */
	private val nodesByName = HashMap<String, FbDob>()

	/**
	 * Indexes the root's descendants but not the root itself. A null child throws
	 * IllegalStateException.
	 */
	init {
		val n = dobTree.childCount
		for (i in 0 until n) {
			indexNode(dobTree.getChildAt(i) ?: error("Required value was null."))
		}
	}

	/**
	 * A region, x and y are required. Pivot and alpha are optional, and NaN values are skipped.
	 */
	private fun buildImage(fbDob: FbDob): RegionImage {
		val region: FbRegion = fbDob.region ?: throw IllegalArgumentException("SpriteTreeLoadTask.buildImage(), \"region\" node missing, skipped")
		val mpTexture = this.buildRegion(region)
		val image = RegionImage(mpTexture)
		image.name = null
		if (fbDob.name != null) {
			image.name = fbDob.name!!
		}
		image.x = (fbDob.x ?: error("Required value was null.")).toFloat()
		image.y = (fbDob.y ?: error("Required value was null.")).toFloat()
		fbDob.pivotX?.toFloat()?.let { if (!it.isNaN()) image.pivotX = it }
		fbDob.pivotY?.toFloat()?.let { if (!it.isNaN()) image.pivotY = it }
		fbDob.alpha?.toFloat()?.let { if (!it.isNaN()) image.alpha = (it) }

		return image
	}

	private fun buildMovieClip(fbDob: FbDob): MovieClip {
		val textures = this.buildTextures(fbDob)
		val mc = MovieClip((textures ?: throw IllegalArgumentException("Required value was null.")).toTypedArray())
		mc.name = fbDob.name
		mc.x = (fbDob.x ?: error("Required value was null.")).toFloat()
		mc.y = (fbDob.y ?: error("Required value was null.")).toFloat()
		fbDob.pivotX?.toFloat()?.let { if (!it.isNaN()) mc.pivotX = it }
		fbDob.pivotY?.toFloat()?.let { if (!it.isNaN()) mc.pivotY = it }
		fbDob.alpha?.toFloat()?.let { if (!it.isNaN()) mc.alpha = it }

		return mc
	}

	/**
	 * With regionCount 0 a single frame comes from region. Otherwise there is one frame per
	 * region, in order. Coordinates are atlas units times scaleRatio, so x = 10 at ratio 0.5 gives
	 * 5.
	 */
	private fun buildTextures(fbDob: FbDob?): ArrayList<Texture>? {
		if (fbDob == null) {
			severe("SpriteTree.buildTexturesForNode(), node missing")
			return null
		}
		val list = ArrayList<Texture>()
		val count = fbDob.regionCount
		if (count == 0) {
			val r = fbDob.region ?: error("Required value was null.")
			val tx = r.x.toFloat() * texture.scaleRatio
			val ty = r.y.toFloat() * texture.scaleRatio
			val w = r.width.toFloat() * texture.scaleRatio
			val h = r.height.toFloat() * texture.scaleRatio
			val region = Texture(texture, Rectangle(tx, ty, w, h))
			list.add(region)
		} else {
			for (i in 0 until count) {
				val r = fbDob.getRegionAt(i)
				val tx = r.x.toFloat() * texture.scaleRatio
				val ty = r.y.toFloat() * texture.scaleRatio
				val w = r.width.toFloat() * texture.scaleRatio
				val h = r.height.toFloat() * texture.scaleRatio
				val region = Texture(texture, Rectangle(tx, ty, w, h))
				list.add(region)
			}
		}
		return list
	}

	private fun buildRegion(region: FbRegion): Texture {
		val tx = region.x.toFloat() * texture.scaleRatio
		val ty = region.y.toFloat() * texture.scaleRatio
		val w = region.width.toFloat() * texture.scaleRatio
		val h = region.height.toFloat() * texture.scaleRatio
		val mpTexture = Texture(texture, Rectangle(tx, ty, w, h))
		return mpTexture
	}

	/**
	 * Visits depth-first, children before their parent. toBoolean accepts only "true" in any case,
	 * and a registered node must have a name.
	 */
	private fun indexNode(dob: FbDob) {
		val n = dob.childCount
		for (i in 0 until n) {
			this.indexNode(dob.getChildAt(i))
		}
		if (dob.registerFlag?.toBoolean() ?: false) {
			val name = dob.name ?: error("Required value was null.")
			this.nodesByName.put(name, dob)
		}
	}

	/**
	 * Skips any child with a non-null registerFlag, even "false", so those nodes are built only by
	 * key. Leaf types are returned without children.
	 */
	fun createChildren(fbDob: FbDob): DisplayObject {
		val t = createNode(fbDob)
		if (t !is DisplayObjectContainer) {
			return t
		}
		if (fbDob.childCount > 0) {
			val n = fbDob.childCount
			for (i in 0 until n) {
				val c = fbDob.getChildAt(i)
				if (c.registerFlag != null) {
					continue
				}
				val dob = createChildren(c)
				t.addChild(dob)
			}
		}
		return t
	}

	fun getDisplayObject(key: String): DisplayObject {
		return this.findDisplayObject(key) ?: error("Required value was null.")
	}

	/**
	 * A missing key is reported along with the disposed flag, and the call returns null. After
	 * dispose every key misses, because the index is cleared.
	 */
	fun findDisplayObject(key: String): DisplayObject? {
		val fbDob = this.nodesByName[key]
		if (fbDob == null) {
			ErrorReporter.putString("key", key)
			ErrorReporter.putBoolean("SpriteTree.isDisposed", disposed)
			val e = IllegalStateException("SpriteTree, dob not found")
			ErrorReporter.report(e)
			return null
		}
		return this.createChildren(fbDob)
	}

	/**
	 * Builds one node without children and attaches its descriptor, so the result can serve as the
	 * parent for loadChild.
	 */
	fun createFromName(name: String): DisplayObject? {
		val fbDob = this.getNode(name) ?: return null
		val display = this.createNode(fbDob)
		display.data = FbDisplayObjectHolder(fbDob)
		return display
	}

	fun createNode(fbDob: FbDob): DisplayObject {
		when (fbDob.type) {
			"image" -> return buildImage(fbDob)
			"movieClip" -> return buildMovieClip(fbDob)
		}
		val t = DisplayObjectContainer()
		t.name = null
		if (fbDob.name != null) {
			t.name = fbDob.name!!
		}
		// Position is applied only when x is present, and y is then required.
		if (fbDob.x != null) {
			t.x = (fbDob.x ?: error("Required value was null.")).toFloat()
			t.y = (fbDob.y ?: error("Required value was null.")).toFloat()
		}
		fbDob.pivotX?.toFloat()?.let { if (!it.isNaN()) t.pivotX = it }
		fbDob.pivotY?.toFloat()?.let { if (!it.isNaN()) t.pivotY = it }
		fbDob.rotation?.toFloat()?.let { if (!it.isNaN()) t.rotation = it }
		fbDob.alpha?.toFloat()?.let { if (!it.isNaN()) t.alpha = it }
		return t
	}

	/**
	 * Unlike findDisplayObject, reports nothing and builds no children.
	 */
	fun tryCreate(key: String): DisplayObject? {
		return this.nodesByName[key]?.let { this.createNode(it) }
	}

	fun getTextures(key: String): Array<Texture> {
		return this.findTextures(key) ?: error("Required value was null.")
	}

	fun findTextures(key: String): Array<Texture>? {
		val node = this.nodesByName[key]
		if (node == null) {
			severe("SpriteTree.buildTexturesForKey(), node not found, key=" + key)
			return null
		}
		val list = this.buildTextures(node)
		return list?.toTypedArray<Texture>()
	}

	/**
	 * Disposes the shared atlas, which every Texture built here references.
	 */
	fun dispose() {
		this.disposed = true
		this.nodesByName.clear()
		this.root = null
		texture.dispose()
	}

	fun getNode(name: String): FbDob? {
		return this.nodesByName[name]
	}

	fun getTexture(): MpTexture {
		return texture
	}

	/**
	 * Builds the full subtree. loadChildWithData builds only the node and attaches its descriptor
	 * instead.
	 */
	fun loadChild(parent: DisplayObjectContainer, key: String): DisplayObject? {
		val data = parent.data as? FbDisplayObjectHolder ?: throw IllegalArgumentException("parent doesn't have fbDob")
		val dob = data.findDob(key) ?: return null
		val child = createChildren(dob)
		addChildInOrder(parent, child)
		return child
	}

	fun loadChildWithData(parent: DisplayObjectContainer, key: String): DisplayObject? {
		val data = parent.data as? FbDisplayObjectHolder ?: throw IllegalArgumentException("parent doesn't have fbDob")
		val dob = data.findDob(key) ?: return null
		val child = createNode(dob)
		child.data = FbDisplayObjectHolder(dob)
		addChildInOrder(parent, child)
		return child
	}

	fun getRoot(): DisplayObjectContainer? {
		if (root == null) {
			// Built once and cached until dispose. The root descriptor must not be an image or
			// movieClip, or the cast throws.
			root = this.createChildren(dobTree) as DisplayObjectContainer
		}
		return root
	}
}
