package rs.core.event

/**
 * Base of the events that signals carry. The type string is [eventType]: RsEvent has an Int type of its own.
 */
open class Event(@JvmField val eventType: String = "event") {
    var consumed = false
    /**
     * DataEvent fills this when it is built; a plain Event carries null.
     */
    var data: Any? = null
}
