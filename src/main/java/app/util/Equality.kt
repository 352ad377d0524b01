/*
 * Tells whether two ints hold the same value, as a named function.
 */
package app.util

fun areEqual(a: Int, b: Int): Boolean = a == b
