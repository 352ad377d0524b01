package rs.core.event

/**
 * Listeners are EventListeners, one-argument functions or no-argument functions. A function
 * reference such as `::tick` is removed by an equal reference.
 */
open class Signal<T> {
    /**
     * A mixed list of listener kinds that dispatch tells apart by type. Duplicates are allowed,
     * and remove drops only the first match.
     */
    private val listeners = ArrayList<Any>()

    fun add(listener: EventListener<in T>) {
        listeners.add(listener)
    }

    fun add(listener: (T) -> Unit) {
        listeners.add(listener)
    }

    fun add(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun remove(listener: () -> Unit) {
        listeners.remove(listener)
    }

    fun remove(listener: EventListener<in T>) {
        listeners.remove(listener)
    }

    fun remove(listener: (T) -> Unit) {
        listeners.remove(listener)
    }

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun addCallback(listener: () -> Unit) = add(listener)

    fun removeCallback(listener: () -> Unit) = remove(listener)

    /**
     * The listener is removed before it is called, so it runs for one dispatch only.
     */
    fun addOnce(listener: (T) -> Unit) {
        lateinit var once: (T) -> Unit
        // once refers to itself, hence lateinit. It is removed before the call, so it is gone even
        // if the listener throws.
        once = { v -> listeners.remove(once); listener(v) }
        listeners.add(once)
    }

    /**
     * The wrapper is a new function, so remove(listener) will not find it.
     */
    fun addOnce(listener: EventListener<in T>) = addOnce { v: T -> listener.onEvent(v) }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    fun removeListener(listener: (T) -> Unit) {
        listeners.remove(listener)
    }

    fun addListener(listener: EventListener<in T>) {
        listeners.add(listener)
    }

    fun removeListener(listener: EventListener<in T>) {
        listeners.remove(listener)
    }

    /**
     * A function of a narrower type than T, for a signal whose values are of that type.
     */
    fun subscribe(listener: (Nothing) -> Unit) {
        // Stored untyped; dispatch calls it with values of T, so its parameter type must accept
        // them.
        listeners.add(listener)
    }

    fun unsubscribe(listener: (Nothing) -> Unit) {
        listeners.remove(listener)
    }

    /**
     * Matches only an equal reference; a wrapper made by addOnce never matches.
     */
    fun has(listener: (T) -> Unit): Boolean = listeners.contains(listener)

    fun has(listener: EventListener<in T>): Boolean = listeners.contains(listener)

    fun dispatch() {
        dispatch(null)
    }

    /**
     * Calls a copy of the listener list, so listeners may add or remove listeners while it runs.
     */
    @Suppress("UNCHECKED_CAST")
    open fun dispatch(value: T?) {
        // With no listeners this returns before the list is copied.
        if (listeners.isEmpty()) return
        for (l in listeners.toTypedArray()) {
            // EventListener is checked first. A no-argument function is called without the value.
            when (l) {
                is EventListener<*> -> (l as EventListener<T?>).onEvent(value)
                is Function0<*> -> l()
                else -> (l as (T?) -> Unit)(value)
            }
        }
    }
}

class SimpleSignal : Signal<Any?>()

open class EventSignal<T> : Signal<T>()

open class EventDispatcher : Signal<Event>()
