package time

/**
 * The title of a compact day tile: the weekday and the day of the month.
 */
object DayLabels {
    /**
     * English puts the weekday first ("Mon 5"); every other language gives "5 Mon".
     */
    fun formatDayLabel(weekday: String, dayOfMonth: String, language: String): String =
        if (language == "en") "$weekday $dayOfMonth" else "$dayOfMonth $weekday"
}
