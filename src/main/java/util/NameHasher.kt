package util

/**
 * The number part of numbered names: hash(3) is "3", as in "lightening_3".
 */
object NameHasher {
    @JvmStatic
    fun hash(n: Int): String = n.toString()
}
