package locale

import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Dates of local times (wall-clock times written as UTC epoch ms) in the user's language.
 */
object DateFormatter {
    /** "Jun 21" style: short month and day. */
    fun format(time: Long, language: String): String =
        SimpleDateFormat("MMM d", Locale(language)).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(time)

    /** Short weekday names, Sunday first. */
    fun weekdayNames(): Array<String> = DateFormatSymbols.getInstance().shortWeekdays.copyOfRange(1, 8)
}
