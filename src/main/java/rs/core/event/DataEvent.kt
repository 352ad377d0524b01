package rs.core.event

/**
 * An event that carries a value (a delta, a result) in [data].
 */
open class DataEvent(data: Any?) : Event("data") {
    /**
     * Every DataEvent has the type "data"; the value lives only in data.
     */
    init {
        this.data = data
    }
}
