package window

import android.app.Activity
import android.content.Intent
import fh.PhotoPicker
import n9.PickedImage

/**
 * The window's native dialogs: messages and the photo picker. Used on the main thread; the
 * Activity hands its results to onActivityResult.
 */
class DialogManager(private val activity: Activity) {
    private val photoPicker = PhotoPicker(activity)

    /**
     * A new dialog on this Activity on each call, as AppWindow.createDialog gives.
     */
    fun createDialog(): AppDialog = AppDialog(activity)

    fun pickPhoto(source: PhotoPicker.Source, format: PickedImage.Format, callback: (PickedImage?) -> Unit) {
        photoPicker.pick(source, format, callback)
    }

    /**
     * Every result goes to the photo picker, which delivers its picked image from here.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = photoPicker.onActivityResult(requestCode, resultCode, data)
}
