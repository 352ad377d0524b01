package rs.core.event

/**
 * An event that carries one value.
 */
class ValueEvent(val value: Any?) : Event("value")
