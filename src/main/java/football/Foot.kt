package football

import engine.Engine
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.RegionImage

/**
 * The player's foot: its image (the body) follows moveTo, and its velocity, in px per ms, is that
 * of the last move. An inactive foot is not steered by touch.
 */
class Foot(private val game: FootballGame, private val body: RegionImage) {
    /**
     * How far below the body's top its pivot (the point moveTo places) lies.
     */
    var pivotOffset = 0f
    private var active = true
    private val velocity = Point(0f, 0f)
    private var lastMoveTime = -1L

    fun isActive(): Boolean = active

    fun setActive(value: Boolean) {
        active = value
    }

    fun getBody(): RegionImage = body

    fun getVelocity(): Point = velocity

    fun moveTo(x: Float, y: Float) {
        val now = Engine.currentTimeMillis()
        // The first move has no earlier time, so its velocity is zero.
        if (lastMoveTime == -1L) {
            velocity.x = 0f
            velocity.y = 0f
        } else {
            // At least 1 ms, so two moves within the same ms don't divide by zero.
            val dt = (now - lastMoveTime).coerceAtLeast(1L)
            // Taken before the body moves: distance from the last position over elapsed ms.
            velocity.x = (x - body.x) / dt
            velocity.y = (y - body.y) / dt
        }
        lastMoveTime = now
        body.x = x
        body.y = y
    }

    /**
     * The top of the foot, where the ball is kicked, in the game's coordinates.
     */
    fun top(): Float = body.y - pivotOffset
}
