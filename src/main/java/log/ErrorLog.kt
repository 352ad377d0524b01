package log

import report.ErrorReporter

/**
 * Reports an error that the program goes on after, through the one error sink.
 */
object ErrorLog {
    /**
     * JvmStatic lets Java call ErrorLog.report without going through INSTANCE.
     */
    @JvmStatic
    fun report(t: Throwable) {
        ErrorReporter.report(t)
    }
}
