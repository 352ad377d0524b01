package rs.core

import android.util.Log

private const val TAG = "rs"

fun log(s: String?) {
    Log.d(TAG, s ?: "null")
}

fun logInfo(s: String?) {
    Log.i(TAG, s ?: "null")
}

fun p(s: String?) {
    Log.d(TAG, s ?: "null")
}

/**
 * Logs on one line: line breaks become spaces.
 */
fun pCompact(s: String?) {
    p(s?.replace('\n', ' '))
}

fun severe(s: String?) {
    Log.e(TAG, s ?: "null")
}
