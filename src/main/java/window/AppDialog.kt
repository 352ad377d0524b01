package window

import android.app.Activity
import android.app.AlertDialog
import rs.lib.mp.ui.DialogButton

/**
 * A message dialog of a window, shown as an Android alert on the window's Activity; used on the
 * main thread. Its one button closes it.
 */
class AppDialog(private val activity: Activity) {
    private var title = ""
    private var message = ""
    private var button: DialogButton? = null
    private var callback: (() -> Unit)? = null

    fun setTitle(value: String) {
        title = value
    }

    fun getMessage(): String = message

    fun setMessage(value: String) {
        message = value
    }

    fun setButton(value: DialogButton) {
        button = value
    }

    /**
     * The dialog has one button: the one added last.
     */
    fun addButton(value: DialogButton) {
        // Replaces any earlier button, the same as setButton.
        button = value
    }

    /**
     * Called when the dialog closes.
     */
    fun setCallback(value: () -> Unit) {
        callback = value
    }

    fun show() {
        val builder = AlertDialog.Builder(activity).setTitle(title).setMessage(message)
        // Runs on every close, whether by the button or by dismissing the alert.
        builder.setOnDismissListener { callback?.invoke() }
        // With a null listener the alert closes itself on the button, which then runs the
        // callback.
        button?.let { builder.setPositiveButton(it.label, null) }
        builder.show()
    }
}
