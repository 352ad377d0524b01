package util

/**
 * Reads and writes one property of an object, for code that animates or binds it.
 */
interface PropertyWrapper<T> {
    /**
     * The interface holds no value; each implementation reads and writes its own property.
     */
    fun get(): T
    fun set(value: T)
}
