package football

/**
 * The game's level, from 1, and the ball speed it gives: 15% faster each level.
 */
class LevelCounter {
    private var level = 1

    fun getLevel(): Int = level

    fun setLevel(value: Int) {
        level = value
    }

    /**
     * Linear, not compounded: level 3 gives 1.3.
     */
    fun getSpeed(): Float = 1f + 0.15f * (level - 1)
}
