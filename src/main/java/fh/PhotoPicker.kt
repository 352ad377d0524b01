package fh

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.IOException
import n9.PickedImage

/**
 * Lets the user pick a photo with the system's photo picker (an Activity started for its result).
 * The Activity hands its results to onActivityResult; the callback gets the image in the format
 * asked for, or null when the pick was cancelled. Used on the main thread.
 */
class PhotoPicker(private val activity: Activity) {
    enum class Source {
        GALLERY
    }

    private var callback: ((PickedImage?) -> Unit)? = null
    private var format = PickedImage.Format.JPEG

    fun pick(source: Source, format: PickedImage.Format, callback: (PickedImage?) -> Unit) {
        // One pick is pending at a time: a new pick replaces the earlier callback, which is then
        // never called.
        this.callback = callback
        this.format = format
        val intent = when (source) {
            Source.GALLERY -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Intent(MediaStore.ACTION_PICK_IMAGES) else Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    /**
     * False when the result is not the picker's.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_CODE) return false
        // With no pick pending, the result is still claimed as the picker's.
        val callback = this.callback ?: return true
        // Cleared before calling back, so the callback may start a new pick.
        this.callback = null
        val uri = data?.data
        // null goes to the callback only for a cancelled or empty result.
        if (resultCode != Activity.RESULT_OK || uri == null) {
            callback(null)
            return true
        }
        val bytes = try {
            activity.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: IOException) {
            null
        }
        // An unreadable or undecodable image gives a PickedImage with null bytes, not a null
        // result.
        callback(PickedImage(bytes?.let { convert(it) }, format))
        return true
    }

    /**
     * JPEG bytes are kept as they are; another image is decoded and compressed to JPEG (null when
     * it can't be decoded).
     */
    private fun convert(bytes: ByteArray): ByteArray? {
        // 0xFF 0xD8 is the JPEG start-of-image marker, so such bytes are passed through without
        // recompression.
        if (bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) return bytes
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        val out = ByteArrayOutputStream()
        // Quality 90 of 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        return out.toByteArray()
    }

    private companion object {
        const val REQUEST_CODE = 4701
    }
}
