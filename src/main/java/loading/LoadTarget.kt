package loading

/**
 * Where a loaded atlas goes in its texture: rowOffset() is the row offset added to every frame's y.
 */
class LoadTarget(private val yOffset: Int) {
    /**
     * Offset 256 moves a frame at y 10 to y 266.
     */
    fun rowOffset(): Int = yOffset
}
