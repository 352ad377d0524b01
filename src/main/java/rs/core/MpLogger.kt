package rs.core

import android.util.Log

private const val TAG = "rs"

/**
 * The last lines logged (log, p, severe), sent along with error reports.
 */
object MpLogger {
    /**
     * Holds only the last 50 lines; every access locks the deque.
     */
    private val lines = ArrayDeque<String>()

    val log: String
        get() = synchronized(lines) { lines.joinToString("\n") }

    fun record(s: String?) = synchronized(lines) {
        lines.addLast(s ?: "null")
        // Past 50 lines, the oldest is dropped.
        if (lines.size > 50) lines.removeFirst()
    }
}

fun log(s: String?) {
    MpLogger.record(s)
    Log.d(TAG, s ?: "null")
}

fun log(tag: String, s: String?) {
    log("$tag: $s")
}

/**
 * Info lines go to logcat only, not into the kept lines.
 */
fun logInfo(s: String?) {
    Log.i(TAG, s ?: "null")
}

fun p(s: String?) {
    MpLogger.record(s)
    Log.d(TAG, s ?: "null")
}

/**
 * Logs on one line: line breaks become spaces.
 */
fun pCompact(s: String?) {
    p(s?.replace('\n', ' '))
}

/**
 * The stack trace of t as text; compact puts it on one line.
 */
fun formatStackTrace(t: Throwable, compact: Boolean = false): String {
    val s = t.stackTraceToString()
    return if (compact) s.replace('\n', ' ') else s
}

/**
 * Verbose lines are not kept either.
 */
fun debug(s: String?) {
    Log.v(TAG, s ?: "null")
}

fun severe(s: String?) {
    MpLogger.record(s)
    Log.e(TAG, s ?: "null")
}
