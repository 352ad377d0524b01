/*
 * Wraps one OpenGL ES 2D texture and its accounting with an MpTextureManager. A constructor
 * records the size, component count and a sized format, then createGlTexture allocates the GL
 * object, uploads any pixel data, applies filters chosen by flag bits, registers with the manager
 * once and adds its byte estimate to the manager's GPU memory total. Afterwards uploadBitmap
 * replaces the contents from a bitmap, resize reallocates storage, and bindToUnit binds it and
 * regenerates mipmaps marked dirty. The field format holds the sized format until creation moves
 * it into internalFormat and replaces it with the matching base format, so later uploads pass the
 * base format.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import android.opengl.GLES11Ext
import android.opengl.GLES30
import bitmap.RsBitmap
import report.ErrorReporter
import gl.GlConstants
import java.nio.ByteBuffer
import rs.core.event.Signal
import rs.core.logInfo
import rs.core.severe
import y7.Clock
import debug.DebugFlags

open class MpTexture(textureManager: MpTextureManager, val flags: Int) {
    val changeEvent = Signal<Any?>()
    val parameters = TextureParameters()
    var formatInfo: TextureTask.TaskFactory? = null
    /**
     * Shared by uploadBitmap and createGlTextureWithData, so manager.register runs once, whichever
     * comes first.
     */
    private var registered = false
    private var target = GLES20.GL_TEXTURE_2D
    private var type = GlConstants.unsignedByteType()
    var glId: Int = -1
    var width: Int = -1
        private set
    var height: Int = -1
        private set
    /**
     * -1 means unused; otherwise GL storage is allocated at least this many rows tall and the
     * pixel data is written into its top rows.
     */
    var minHeight:Int = -1
    private var components = 0
    /**
     * Rows of real pixel data from the last uploaded bitmap; -1 until a bitmap arrives.
     */
    private var dataHeight = -1
    private var format = 0
    private var internalFormat = 0
    var pixelData: ByteArray? = null
        private set
    var name: String? = null
    var density = 1f
    var priority = -1
    var textureUnit = 1
    var scaleRatio = 1.0f
        private set
    private var mipmapDirty = false
    /**
     * This texture's bytes inside manager.totalGpuMemory; it is subtracted before any change so
     * the total never counts it twice.
     */
    private var gpuMemory = 0
    var filterMode = 0
    var premultiplied = false
    val manager: MpTextureManager = textureManager

    /**
     * The format argument picks the channel precision: 1 gives half floats, 2 gives 32-bit floats,
     * anything else 8 bits. For example, components = 2 and format = 1 yield GL_RG16F with float
     * type. At 3 or 4 components the 8-bit case uses the unsized GL_RGB or GL_RGBA. No pixel data
     * is supplied, so the GL storage starts empty.
     */
    constructor(name: String, manager: MpTextureManager, width: Int, height: Int, components: Int, flags: Int, format: Int) : this(manager, flags) {
        this.name = name
        target = GLES20.GL_TEXTURE_2D
        this.width = width
        this.height = height
        this.components = components
        when (components) {
            1 -> this.format = when (format) {
                1 -> GLES30.GL_R16F
                2 -> GLES30.GL_R32F
                else -> GLES30.GL_R8
            }
            2 -> this.format = when (format) {
                1 -> GLES30.GL_RG16F
                2 -> GLES30.GL_RG32F
                else -> GLES30.GL_RG8
            }
            3 -> this.format = when (format) {
                1 -> GLES30.GL_RGB16F
                2 -> GLES30.GL_RGB32F
                else -> GLES20.GL_RGB
            }
            4 -> this.format = when (format) {
                1 -> GLES30.GL_RGBA16F
                2 -> GLES30.GL_RGBA32F
                else -> GLES20.GL_RGBA
            }
            else -> throw IllegalArgumentException("Wrong components number = $components")
        }
        type = when (format) {
            1 -> GlConstants.floatType()
            2 -> GlConstants.floatType()
            else -> GlConstants.unsignedByteType()
        }
        this.createGlTexture()
    }

    /**
     * Byte data is kept in pixelData so that createGlTexture uploads it as the first level. The
     * component count must be 1 to 4 and selects an 8-bit format.
     */
    constructor(manager: MpTextureManager, width: Int, height: Int, components: Int, mpData: ByteArray, flags: Int) : this(manager, flags) {
        target = GLES20.GL_TEXTURE_2D
        this.width = width
        this.height = height
        this.components = components
        type = GlConstants.unsignedByteType()
        pixelData = mpData
        format = when (components) {
            1 -> GLES30.GL_R8
            2 -> GLES30.GL_RG8
            3 -> GLES20.GL_RGB
            4 -> GLES20.GL_RGBA
            else -> throw IllegalArgumentException("Wrong components number = $components")
        }
        this.createGlTexture()
    }

    val hasGlTexture: Boolean
        get() = glId >= 0
    val isDisposed: Boolean
        get() = disposed
    protected val isUploaded: Boolean
        get() = uploaded
    var bitmap: RsBitmap? = null
        private set
    private var disposed = false
    var hasBitmap = false
        protected set
    var isEnabled = false

    /**
     * Gives the base format glTexImage2D takes as its format argument for a sized internal format,
     * e.g. GL_RG16F gives GL_RG. Unsized values such as GL_RGBA or GL_LUMINANCE come back
     * unchanged.
     */
    private fun toBaseFormat(format: Int): Int {
        return if (format == GLES30.GL_RG8) {
            GLES30.GL_RG
        } else if (format == GLES30.GL_R8) {
            GLES30.GL_RED
        } else if (format == GLES30.GL_R16F) {
            GLES30.GL_RED
        } else if (format == GLES30.GL_R32F) {
            GLES30.GL_RED
        } else if (format == GLES30.GL_RG16F) {
            GLES30.GL_RG
        } else if (format == GLES30.GL_RG32F) {
            GLES30.GL_RG
        } else if (format == GLES30.GL_RGB16F) {
            GLES20.GL_RGB
        } else if (format == GLES30.GL_RGB32F) {
            GLES20.GL_RGB
        } else if (format == GLES30.GL_RGBA16F) {
            GLES20.GL_RGBA
        } else if (format == GLES30.GL_RGBA32F) {
            GLES20.GL_RGBA
        } else format
    }

    private var uploaded = false

    fun deleteGlTexture() {
        // The GL object is deleted only with a valid id and a bound context, but the memory
        // accounting below is cleared either way.
        if (glId != -1 && manager.renderer.isContextBound) {
            val textures = intArrayOf(glId)
            GLES20.glDeleteTextures(1, textures, 0)
            glId = -1
        }
        // adjustGpuMemory receives the new total, the current total minus this texture's share.
        manager.adjustGpuMemory(manager.totalGpuMemory - gpuMemory)
        gpuMemory = 0
        if (TextureLog.enabled) logInfo("Unregister texture, " + width + "x" + height + ", " + "gpumem=0, name=" + name + ", " + "renderer.name=" + manager.renderer.name)
    }

    fun scheduleBitmapRelease() {
        // pixelData is dropped at once, while the bitmap reference is cleared later on the main
        // thread; uploadBitmap(null) only sets bitmap to null and returns.
        pixelData = null
        Clock.getMainThread().post { uploadBitmap(null) }
    }

    fun markMipmapsDirty() {
        mipmapDirty = true
    }

    fun resize(width: Int, height: Int) {
        if (hasGlTexture) {
            if (this.width != width || this.height != height) {
                // Only 2D textures are reallocated. The new storage is allocated with null data,
                // so previous contents are discarded.
                if (target == GLES20.GL_TEXTURE_2D) {
                    manager.adjustGpuMemory(manager.totalGpuMemory - gpuMemory)
                    gpuMemory = 0
                    this.width = width
                    this.height = height
                    val maxSize = Math.max(width, height)
                    // The size is clamped rather than rejected: with a maximum of 4096, a request
                    // of 8192x100 becomes 4096x100.
                    if (maxSize > GlCapabilities.maxTextureSize) {
                        severe("Texture.resize() texture " + name + " size greater than maximum size" + " (" + width + "x" + height + ")")
                        this.width = Math.min(this.width, GlCapabilities.maxTextureSize)
                        this.height = Math.min(this.height, GlCapabilities.maxTextureSize)
                    }
                    GLES20.glBindTexture(target, glId)
                    GLES20.glTexImage2D(target, 0, internalFormat, this.width, this.height, 0, format, type, null)
                    if (DebugFlags.enabled) GlConstants.checkError("Texture.resize()")
                    gpuMemory = calculateGpuMemory()
                    manager.adjustGpuMemory(manager.totalGpuMemory + gpuMemory)
                }
            }
        } else {
            // Without a GL object the size is only recorded and creation is attempted, which fails
            // if no context is bound.
            this.width = width
            this.height = height
            createGlTexture()
        }
    }

    fun uploadBitmap(bitmap: RsBitmap?) {
        this.bitmap = bitmap
        // A null bitmap stops here, after the reference is cleared, leaving size, data and GL
        // contents untouched.
        val bmp = bitmap ?: return
        val maxSize = GlCapabilities.maxTextureSize
        val max = Math.max(bmp.width, bmp.height)
        // Scales to fit the GL limit while keeping the aspect ratio. With a maximum of 4096, an
        // 8192x2048 bitmap gives scaleRatio 0.5 and becomes 4096x1024.
        if (max > maxSize) {
            scaleRatio = maxSize.toFloat() / max.toFloat()
            bmp.resize(Math.min((bmp.width * scaleRatio).toInt(), maxSize), Math.min((bmp.height * scaleRatio).toInt(), maxSize), 1)
        }
        hasBitmap = true
        width = bmp.width
        height = bmp.height
        // Only 1 and 4 channels change the format; any other channel count keeps the previous
        // format and components.
        when (bmp.channels) {
            1 -> {
                format = GLES20.GL_LUMINANCE
                components = 1
            }
            4 -> {
                format = GLES20.GL_RGBA
                components = 4
            }
        }
        dataHeight = bmp.height
        pixelData = bmp.data
        uploaded = true
        // If minHeight is set but smaller than the data, it is raised to the data height and the
        // mismatch is reported.
        if (minHeight != -1) {
            if (minHeight < dataHeight) {
                minHeight = dataHeight
                ErrorReporter.recordValue("height", height)
                ErrorReporter.recordValue("minHeight", minHeight)
                ErrorReporter.report(IllegalStateException("minHeight < height"))
            }
        }
        if (!registered) {
            manager.register(this)
            registered = true
        }
        // glTexSubImage2D writes into existing storage without reallocating it, so the texture
        // must already be at least width x dataHeight.
        if (hasGlTexture) {
            GLES20.glBindTexture(target, glId)
            GLES20.glTexSubImage2D(target, 0, 0, 0, width, dataHeight, format, type, if (bmp.data != null) ByteBuffer.wrap(bmp.data) else null)
        }
        changeEvent.dispatch()
    }

    // flag bits: 1 nearest filtering, 2 nearest mipmap level, 8 mipmaps, 16 anisotropic, 32 repeat
    protected fun applyFilters() {
        // Requires this texture to be bound, as it is in createGlTextureWithData. With the mipmap
        // bit set, bit 2 takes precedence over bit 1 and mipmaps are generated right away, which
        // clears mipmapDirty.
        if (flags and 8 != 0) {
            if (flags and 2 != 0) {
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST)
            } else if (flags and 1 != 0) {
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST_MIPMAP_NEAREST)
            } else {
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR)
            }
            GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_FASTEST)
            GLES20.glGenerateMipmap(target)
            mipmapDirty = false
            if (flags and 16 != 0) {
                // Anisotropy is applied only together with mipmaps and only when the reported
                // maximum is positive.
                if (GlCapabilities.maxAnisotropy > 0) {
                    val extLevel = GlCapabilities.maxAnisotropy.toFloat()
                    GLES20.glTexParameterf(target, GLES11Ext.GL_TEXTURE_MAX_ANISOTROPY_EXT, extLevel)
                }
            }
        } else if (flags and 1 != 0) {
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
        } else {
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        }
        if (flags and 32 != 0) {
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT)
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT)
        } else {
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        }
        if (DebugFlags.enabled) GlConstants.checkError("applyFilters() \"" + name + "\" " + width + "x" + height)
    }

    fun bindToUnit(unit: Int) {
        // unit is an offset from GL_TEXTURE0, and that unit stays active after the call. Mipmaps
        // are regenerated here lazily, only if marked dirty and the mipmap bit is set.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        GLES20.glBindTexture(target, glId)
        if (mipmapDirty && flags and 8 != 0) {
            GLES20.glGenerateMipmap(target)
            mipmapDirty = false
        }
    }

    fun checkGlTexture() {
        // Only reports through severe; it does not recreate the texture.
        if (!GLES20.glIsTexture(glId)) severe("Texture.check() glIsTexture() failed ($name)")
    }

    fun calculateGpuMemory(): Int {
        var mem = 0
        var c = components
        // Bytes per pixel: components times 2 for half-float formats, times 4 for 32-bit float
        // formats, and a fixed 2 for GL_RGB565.
        if (internalFormat == GLES30.GL_R16F || internalFormat == GLES30.GL_RG16F || internalFormat == GLES30.GL_RGB16F || internalFormat == GLES30.GL_RGBA16F) c *= 2 else if (internalFormat == GLES30.GL_R32F || internalFormat == GLES30.GL_RG32F || internalFormat == GLES30.GL_RGB32F || internalFormat == GLES30.GL_RGBA32F) c *= 4 else if (internalFormat == GLES20.GL_RGB565) c = 2
        var w = width
        var h = height
        mem += w * h * c
        // With mipmaps each halved level is added. A 256x256 RGBA texture gives 65536+16384+...+1
        // = 87381 pixels, times 4 = 349524 bytes. Integer halving drops the short side to 0, so
        // for 4x1 only the base level counts.
        if (flags and 8 != 0) while (w > 1 || h > 1) {
            w /= 2
            h /= 2
            mem += w * h * c
        }
        return mem
    }

    open fun createGlTexture(): Boolean {
        return createGlTextureWithData(pixelData)
    }

    protected fun createGlTextureWithData(pixelData: ByteArray?): Boolean {
        // Returns true without doing anything if a GL object already exists, so repeated calls are
        // harmless.
        if (hasGlTexture) return true
        if (!manager.renderer.isContextBound) {
            severe("MpTexture.createGlTexture() - gl context not bound")
            return false
        }
        if (DebugFlags.enabled) {
            manager.renderer.trace("createGlTexture()")
            GlConstants.checkError("MpTexture.createGlTexture() \"" + name + "\" " + width + "x" + height)
        }
        // Non-power-of-two sizes and sizes over the maximum are only logged; creation goes ahead
        // with the requested size.
        if (flags and 2 == 0 || flags and 0x2d != 0) {
            val bw = width.toUInt()
            val bh = height.toUInt()
            if (bw == 0u || (bw and (bw - 1u)) != 0u || bh == 0u || (bh and (bh - 1u)) != 0u) {
                logInfo("MpTexture.createGlTexture() texture \"" + name + "\" size is non power of two (" + width + "x" + height + ")")
            }
        }
        val maxSize = Math.max(width, height)
        if (maxSize > GlCapabilities.maxTextureSize) {
            severe("MpTexture.createGlTexture() texture " + name + " is larger than maximum" + " (" + width + "x" + height + ")")
        }
        // After this swap internalFormat holds the sized format and format holds its base format,
        // the pair every later upload call passes.
        internalFormat = format
        format = toBaseFormat(internalFormat)
        val textures = intArrayOf(0)
        GLES20.glGenTextures(1, textures, 0)
        glId = textures[0]
        GLES20.glBindTexture(target, glId)
        // Alignment 1 lets tightly packed rows of 1- or 3-component data, whose widths are not
        // multiples of 4, be read without row padding.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        if (minHeight == -1) {
            GLES20.glTexImage2D(target, 0, internalFormat, width, height, 0, format, type, if (pixelData != null) ByteBuffer.wrap(pixelData) else null)
            if (DebugFlags.enabled) GlConstants.checkError("createGlTexture() \"" + name + "\" " + width + "x" + height)
        } else {
            // Storage is made tall enough for minHeight and only dataHeight rows are uploaded. For
            // example, height 300, minHeight 512 and dataHeight 300 give 512 allocated rows, with
            // 300 written at the top.
            height = Math.max(height, minHeight)
            minHeight = Math.max(minHeight, dataHeight)
            GLES20.glTexImage2D(target, 0, internalFormat, width, height, 0, format, type, null)
            if (dataHeight != -1) GLES20.glTexSubImage2D(target, 0, 0, 0, width, dataHeight, format, type, if (pixelData != null) ByteBuffer.wrap(pixelData) else null)
            if (DebugFlags.enabled) GlConstants.checkError("createGlTexture() \"" + name + "\" " + width + "x" + height)
        }
        applyFilters()
        if (!registered) {
            manager.register(this)
            registered = true
        }
        // Memory is counted only after filters are set, so the estimate includes mipmap levels
        // when bit 8 is set.
        gpuMemory += calculateGpuMemory()
        manager.adjustGpuMemory(manager.totalGpuMemory + gpuMemory)
        return true
    }

    /**
     * The manager deletes the GL texture as it unregisters it.
     */
    open fun dispose() {
        // A second call returns at once. The order is: release any bitmap, run the subclass hook,
        // clear formatInfo, then unregister.
        if (disposed) return
        if (hasBitmap) scheduleBitmapRelease()
        onDispose()
        formatInfo = null
        disposed = true
        manager.unregister(this)
    }

    protected open fun onDispose() {}
    /**
     * Writes an RGBA unsigned-byte bitmap at x 0 starting at row fromY. It binds to unit 0 first,
     * which changes the active texture unit. Non-power-of-two and oversize bitmaps are reported
     * through severe but still uploaded.
     */
    fun drawGlSubTexture(subRsBitmap: RsBitmap, fromY: Int) {
        val bw = subRsBitmap.width
        val bh = subRsBitmap.height
        val rw = bw.toUInt()
        val rh = bh.toUInt()
        if (rw == 0u || (rw and (rw - 1u)) != 0u || rh == 0u || (rh and (rh - 1u)) != 0u) severe("MpTexture.drawGlSubTexture() bitmap size is non power of two ($bw" + "x" + bh + "), parent.name=" + name)
        val maxSize = Math.max(bw, bh)
        if (maxSize > GlCapabilities.maxTextureSize) severe("MpTexture.drawGlSubTexture() texture is larger than maximum ($bw" + "x" + bh + "), parent.name=" + name)
        if (DebugFlags.enabled) {
            manager.renderer.trace("drawGlSubTexture()")
            GlConstants.checkError("MpTexture.drawGlSubTexture() parent.name=\"" + name + "\" " + bw + "x" + bh)
        }
        bindToUnit(0)
        GLES20.glTexSubImage2D(target, 0, 0, fromY, bw, bh, GLES20.GL_RGBA, GlConstants.unsignedByteType(), if (subRsBitmap.data != null) ByteBuffer.wrap(subRsBitmap.data) else null)
        if (DebugFlags.enabled) GlConstants.checkError("drawGlSubTexture() parent.name=$name $bw" + "x" + bh)
    }

    companion object
}
