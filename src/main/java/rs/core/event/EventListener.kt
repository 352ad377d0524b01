/*
 * A single-method interface, so a Kotlin lambda converts to it.
 */
package rs.core.event

fun interface EventListener<T> {
    fun onEvent(value: T)
}
