package r6

import rs.core.event.EventListener

/**
 * A SimpleSignal listener that ignores the signal's value.
 */
fun interface Callback : EventListener<Any?>
