package analytics

/**
 * Stand-in for the analytics service: it records the events logged, in order.
 */
object Analytics {
    val events = ArrayList<Pair<String, Map<String, String>?>>()

    @JvmStatic
    fun logEvent(name: String, params: Map<String, String>?) {
        events.add(name to params)
    }
}
