package rs.core.event

/**
 * A listener that takes no value; it serves any signal as an EventListener that drops the value.
 */
interface SimpleListener : EventListener<Any?> {
    fun onEvent()

    /**
     * The value is dropped, so one listener fits signals of any type.
     */
    override fun onEvent(value: Any?) = onEvent()
}
