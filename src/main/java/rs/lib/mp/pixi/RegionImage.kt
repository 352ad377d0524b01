/*
 * Draws one texture region as a four-corner quad with per-corner color multipliers and offsets, a
 * blend mode and optional horizontal mirroring. Until vertices are set, the size comes from the
 * region frame divided by the texture's scaleRatio. Once setVertex, updateVertices, setWidth or
 * setHeight write vertices, those vertex extents decide the size instead. Unless noTextureScale is
 * set, every scale assignment is multiplied by the texture density. updateColorTransform merges
 * this object's transform with the parent's composite transform and copies the result to all four
 * corners. The accessors at the end return the region, vertices, colors and mode as stored.
 */
package rs.lib.mp.pixi

import color.ColorTransforms
import kotlin.math.abs
import kotlin.math.max

open class RegionImage(region: Texture?, private val noTextureScale: Boolean = false) : DisplayObjectContainer(), Sizeable {
	companion object {
	}

	private var region: Texture? = region
	private var flipX = false
	private var keepAspect = false

	/**
	 * Eight floats holding x,y pairs for corners 0..3, laid out (0,0), (w,0), (w,h), (0,h) by the
	 * setters below. The array is null until the first setVertex call.
	 */
	var vertices: FloatArray? = null
		private set
	/**
	 * Either 1 or -1, set only by setFlipX. It is multiplied into scaleX after every scale
	 * assignment.
	 */
	private var flipFactor = 1f
		get() = field

	/**
	 * color multiplication transform (RGBA)
	 */
	var colorMul: FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f)
		/**
		 * Sixteen floats, four per corner: corner k uses slots 4k..4k+3. They are filled by
		 * setColorTransformAt.
		 */
		private set

	/**
	 * color offset transform
	 */
	var colorOffset: FloatArray = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
		private set

	// 1 means "take the flags of the region's texture"
	var mode = 1
		get() {
			// A stored 1 defers to the texture flags, and falls back to 1 when there is no region.
			// Any other stored value is returned unchanged.
			if (field == 1) {
				return this.region?.mpTexture?.flags ?: 1
			}
			return field
		}

	var layerIndex = 0

	init {
		this.isRenderable = true
		// Writing super.scale here bypasses the overridden setter, so density is applied exactly
		// once. flipFactor is still 1 at this point, so the scaleX product leaves scaleX
		// unchanged.
		if (region != null && !this.noTextureScale) {
			super.scale = region.mpTexture.density
			super.scaleX = super.scaleX * this.flipFactor
		}
	}

	/**
	 * Resets scale to 1 through super, skipping the density factor, so the reported size equals
	 * the vertex extents. For example, updateVertices(100, 50) gives width 100 and height 50.
	 */
	fun updateVertices(width: Float, height: Float) {
		this.setVertex(0, 0f, 0f)
		this.setVertex(1, width, 0f)
		this.setVertex(2, width, height)
		this.setVertex(3, 0f, height)
		super.scale = 1f
	}

	/**
	 * The check runs before super.doAdded. If the base texture is not registered with its own
	 * manager, adding the image throws, and the message lists every texture the manager holds.
	 */
	override fun doAdded() {
		this.region?.let {
			val baseTexture = it.mpTexture
			if (!baseTexture.manager.isRegistered(baseTexture)) {
				val buf = StringBuilder()
				val textureCount = baseTexture.manager.textureList.size
				for (i in 0 until textureCount) {
					val t = baseTexture.manager.textureList[i]
					buf.append("texture, name=" + t.name + ", hash=" + t.hashCode() + "\n")
				}
				val text = buf.toString()
				val error = "texture is not registered, texture.name=" + baseTexture.name +", disposed="+  baseTexture.isDisposed  +
						", baseTexture=" + baseTexture.hashCode()
				val errorText = error +"\ntextures...\n" + text
				throw RuntimeException(errorText)
			}
		}
		super.doAdded()
	}

	override fun getHeight(): Float {
		val v = this.vertices
		if (v != null) {
			// v[5]-v[3] is the y of corner 2 minus the y of corner 1, clamped at 0. Without
			// vertices, a frame height of 64 with textureScale 2 and scaleY 1 gives 32.
			return this.scale * max(0f, v[5] - v[3])
		}
		val r = this.region
		if (r != null) {
			val f = r.frame
			if (f != null) {
				return abs(this.scaleY * f.height / this.textureScale)
			}
		}
		return 0f
	}

	override fun getWidth(): Float {
		val v = this.vertices
		if (v != null) {
			// v[2]-v[0] is the x of corner 1 minus the x of corner 0. The frame branch uses abs,
			// so the result is non-negative even when scale is negative.
			return this.scale * max(0f, v[2] - v[0])
		}
		val r = this.region
		if (r != null) {
			val f: Rectangle? = r.frame
			if (f != null) {
				return abs(this.scale * f.width / this.textureScale)
			}
		}
		return 0f
	}

	override fun hitTest(x: Float, y: Float): Boolean {
		if (this.hitRect != null) {
			// this will test using hitRect
			return super.hitTest(x, y)
		}
		val w = this.width
		val h = this.height
		// Bounds are strict, so points exactly on an edge miss. With w = 32, x = 0 and x = 32 both
		// return false.
		return x > 0f && x < w + 0f && y > 0f && y < h + 0f
	}

	fun hasLoadedTexture(): Boolean {
		val region = this.region
		return region != null && region.mpTexture?.isEnabled ?: false
	}

	fun requireRegion() = this.region ?: error("Required value was null.")

	/**
	 * Throws when the region is null. getWidth and getHeight read it only after checking the
	 * region.
	 */
	val textureScale: Float
		get() = this.requireRegion().mpTexture.scaleRatio

	fun setRegion(value: Texture) {
        this.updateRegion(value)
    }

	/**
	 * Swaps only the reference. Vertices, scale and the density applied in the constructor stay as
	 * they were, and passing the current region does nothing.
	 */
	fun updateRegion(value: Texture?) {
		if (this.region == value) {
			return
		}
		this.region = value
	}

	/**
	 * Needs at least eight values: four RGBA multipliers, then four offsets. For example, index 2
	 * writes slots 8..11 of both arrays.
	 */
	fun setColorTransformAt(index: Int, colorTransform: FloatArray) {
		val j = index * 4
		this.colorMul[j] = colorTransform[0]
		this.colorMul[j + 1] = colorTransform[1]
		this.colorMul[j + 2] = colorTransform[2]
		this.colorMul[j + 3] = colorTransform[3]
		this.colorOffset[j] = colorTransform[4]
		this.colorOffset[j + 1] = colorTransform[5]
		this.colorOffset[j + 2] = colorTransform[6]
		this.colorOffset[j + 3] = colorTransform[7]
	}

	/**
	 * Lazily allocates all eight floats, so corners not yet written stay at 0. Valid indexes are
	 * 0..3.
	 */
	fun setVertex(index: Int, x: Float, y: Float) {
		var v = this.vertices
		if (v == null) {
			v = FloatArray(8)
			this.vertices = v
		}
		val i = index * 2
		v[i] = x
		v[i + 1] = y
	}

	override fun setHeight(height: Float) {
		// Recovers the unscaled width by dividing by scale, rebuilds all four corners with the new
		// height, then resets scaleY to 1.
		val w: Float = this.width / this.scale
		val h = height
		this.setVertex(0, 0f, 0f)
		this.setVertex(1, w, 0f)
		this.setVertex(2, w, h)
		this.setVertex(3, 0f, h)
		this.scaleY = 1f
	}

	/**
	 * If \"noTextureScale\" is true then this scale is used as is,
	 * multiplied by texture density otherwise.
	 */
	override var scale: Float
		get() = super.scale
		set(scale) {
		// For example, scale 2 with density 1.5 stores 3. The product with flipFactor then keeps
		// scaleX negative while the image is flipped.
		if (this.noTextureScale || this.region == null) {
			super.scale = scale
		} else {
			super.scale = scale * this.requireRegion().mpTexture.density
		}
		this.scaleX = this.scaleX * this.flipFactor
	}

	/**
	 * The height is taken from the current height divided by scaleY. Corner 0 is not rewritten, so
	 * if vertices did not exist yet it stays at (0,0) from allocation.
	 */
	override fun setWidth(width: Float) {
		val scale = this.scaleY
		var h = this.height / scale
		val newHeight = if (this.keepAspect && width != 0f) {
			val ratio = width / width
			h * ratio
		} else {
			h
		}
		this.setVertex(1, width, 0f)
		this.setVertex(2, width, newHeight)
		this.setVertex(3, 0f, newHeight)
		this.scaleX = 1f
	}

	/**
	 * Does nothing when the state is unchanged. Otherwise it requires a region, and flipping on
	 * also requires a frame. The pivot moves to the frame width in unscaled units, for example 64
	 * / 2 = 32.
	 */
	fun setFlipX(flip: Boolean) {
		if (this.flipX == flip) return
		val region = this.requireRegion()
		val frame = region.frame
		this.flipFactor = if (flip) -1f else 1f
		this.scaleX = abs(this.scaleX) * this.flipFactor
		this.pivotX = if (flip) frame!!.width / this.textureScale else 0f
		this.flipX = flip
	}

	/**
	 * There are three cases. With no parent composite, only the own transform is used. With no own
	 * transform, the parent's composite is used. With both, the two are concatenated into a buffer
	 * allocated once and then reused. When neither exists, the corner colors keep their previous
	 * values, but the invalid flag is still cleared.
	 */
	override fun updateColorTransform() {
		var compositeColorTransform = if (this.parent != null) this.parent!!.compositeColorTransform else null
		val res: FloatArray?
		if (compositeColorTransform == null) {
			res = this.colorTransform
			this.compositeColorTransform = null
		} else if (this.colorTransform == null) {
			this.compositeColorTransform = null
			res = compositeColorTransform
		} else {
			if (this.compositeColorTransform == null) {
				this.compositeColorTransform = ColorTransforms.create()
			}
			res = ColorTransforms.concat(this.colorTransform!!, compositeColorTransform, this.compositeColorTransform!!)
		}
		this.isColorTransformInvalid = false
		if (res == null) {
			return
		}
		this.setColorTransformAt(0, res)
		this.setColorTransformAt(1, res)
		this.setColorTransformAt(2, res)
		this.setColorTransformAt(3, res)
	}

	override fun wantHitTest(): Boolean {
		return true
	}

	/**
	 * The batch blend selector: 0 is normal alpha blending, any other value additive.
	 */
	var textureId = 0

	fun textureRegion() = region

	fun vertices() = vertices

	fun colors() = colorMul

	fun secondaryColors() = colorOffset

	fun blendMode() = mode

	/**
	 * Returns false when there is no region or texture.
	 */
	fun isPma() = region?.mpTexture?.premultiplied == true
}
