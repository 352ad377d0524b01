/*
 * Decodes encoded image bytes into an RsBitmap by loading them into a new AndroidBitmap at
 * sampleSize.
 */
package rs.lib.mp.pixi

import bitmap.RsBitmap
import rs.core.RsError
import rs.lib.android.bitmap.AndroidBitmap

object BitmapFactory {
    @Throws(RsError::class)
    fun decodeBitmap(fileData: ByteArray, sampleSize: Int = 1): RsBitmap {
        val bitmap = AndroidBitmap()
        bitmap.load(fileData, sampleSize)
        return bitmap
    }

}
