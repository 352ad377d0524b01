/*
 * Every setter and alias below funnels into setCustomKey or report, and report writes the
 * throwable to Android's error log with all keys set so far. Keys are never cleared, so each
 * report carries every value recorded since the start.
 */
package report

import android.util.Log

/**
 * The one sink for errors and the diagnostic values that go with them: values are kept as keys
 * and logged with the next report.
 */
object ErrorReporter {
    private const val TAG = "ErrorReporter"
    /**
     * Insertion order is kept in the logged text; setting an existing key replaces its value but
     * keeps its place.
     */
    private val keys = LinkedHashMap<String, String>()

    /**
     * Lets callers that expect an instance reach the object itself.
     */
    val instance: ErrorReporter
        get() = this

    @JvmStatic
    fun report(t: Throwable) {
        Log.e(TAG, "$t keys=$keys", t)
    }

    @JvmStatic
    fun reportError(t: Throwable) {
        report(t)
    }

    @JvmStatic
    fun setCustomKey(key: String, value: String?) {
        // A null value is stored as the text "null" instead of removing the key.
        keys[key] = value.toString()
    }

    @JvmStatic
    fun recordValue(key: String, value: Any?) = setCustomKey(key, value.toString())

    @JvmStatic
    fun putString(key: String, value: String?) = setCustomKey(key, value)

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) = setCustomKey(key, value.toString())

    @JvmStatic
    fun setInt(key: String, value: Int) = setCustomKey(key, value.toString())

    @JvmStatic
    fun setString(key: String, value: String?) = setCustomKey(key, value)

    @JvmStatic
    fun setFloat(key: String, value: Float) = setCustomKey(key, value.toString())

    @JvmStatic
    fun setBoolean(key: String, value: Boolean) = setCustomKey(key, value.toString())

    @JvmStatic
    fun putInt(key: String, value: Int) = setCustomKey(key, value.toString())

    @JvmStatic
    fun setParam(key: String, value: String?) = setCustomKey(key, value)

    @JvmStatic
    fun logException(t: Throwable) = report(t)

    @JvmStatic
    fun error(t: Throwable) = report(t)
}
