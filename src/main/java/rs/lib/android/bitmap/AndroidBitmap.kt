/*
 * Decodes image bytes with BitmapFactory and keeps the Bitmap alongside an RGBA byte copy in data.
 * Decoding and resizing both go through setBitmap, so data follows the current bitmap. Width and
 * height read 0 until something is loaded.
 */
package rs.lib.android.bitmap

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import bitmap.RsBitmap
import rs.core.RsError

/**
 * An RsBitmap over an android.graphics.Bitmap, decoded as ARGB_8888; data is its RGBA bytes.
 */
class AndroidBitmap : RsBitmap() {
    private var bitmap: Bitmap? = null
    override var data: ByteArray? = null
        private set
    override val width: Int
        get() = bitmap?.width ?: 0
    override val height: Int
        get() = bitmap?.height ?: 0
    override val channels = 4

    @Throws(RsError::class)
    fun load(bytes: ByteArray, sampleSize: Int) {
        val options = BitmapFactory.Options()
        // inSampleSize shrinks the decode: with 4, a 1000x800 image decodes as 250x200.
        options.inSampleSize = sampleSize
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        val b = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: throw RsError("Bitmap decode failed, ${bytes.size} bytes")
        setBitmap(b)
    }

    override fun resize(width: Int, height: Int, mode: Int) {
        val old = bitmap ?: return
        // Mode 1 asks for filtered scaling and any other mode does not; the old bitmap is recycled
        // only after the scaled copy exists.
        setBitmap(Bitmap.createScaledBitmap(old, width, height, mode == 1))
        old.recycle()
    }

    /**
     * getPixels gives straight-alpha ARGB ints, written out here as RGBA bytes.
     */
    private fun setBitmap(b: Bitmap) {
        bitmap = b
        val w = b.width
        val h = b.height
        val pixels = IntArray(w * h)
        b.getPixels(pixels, 0, w, 0, 0, w, h)
        val bytes = ByteArray(w * h * 4)
        for (i in pixels.indices) {
            val c = pixels[i]
            // For c = 0x80FF0000, the bytes come out as FF, 00, 00, 80, because toByte keeps only
            // the low 8 bits of each shifted value.
            bytes[i * 4] = (c shr 16).toByte()
            bytes[i * 4 + 1] = (c shr 8).toByte()
            bytes[i * 4 + 2] = c.toByte()
            bytes[i * 4 + 3] = (c ushr 24).toByte()
        }
        data = bytes
    }
}
