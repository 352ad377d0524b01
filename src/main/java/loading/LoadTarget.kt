package loading

/**
 * Where a loaded atlas goes in its texture: b() is the row offset added to every frame's y.
 */
class LoadTarget(private val yOffset: Int) {
    fun b(): Int = yOffset
}
