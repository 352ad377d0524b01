package football

import rs.lib.mp.pixi.RegionImage
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * The ball in play: it falls with gravity, faster by the level's speed, bounces off the game's
 * sides and goes up again when the foot kicks it (a catch). Below the bottom it is missed.
 */
class Ball(private val game: FootballGame, private val image: RegionImage) {
    private var radius = 0f
    private var collisionRadius = 0f
    private var speed = 1f
    private var vx = 0f
    private var vy = 0f

    fun getView(): RegionImage = image

    fun getRadius(): Float = radius

    fun setRadius(value: Float) {
        radius = value
    }

    fun setCollisionRadius(value: Float) {
        collisionRadius = value
    }

    fun setPositionX(value: Float) {
        image.x = value
    }

    fun setPositionY(value: Float) {
        image.y = value
    }

    fun setSpeed(value: Float) {
        speed = value
    }

    /**
     * Gravity in px per ms², such that a ball at rest falls the game's height in 2 s at speed 1.
     */
    private fun gravity(): Float = game.height / 2_000_000f

    fun update(ms: Long) {
        // dt is game time: at speed 1.3, a 16 ms frame moves the ball as 20.8 ms would.
        val dt = ms * speed
        vy += gravity() * dt
        image.x += vx * dt
        image.y += vy * dt
        // Flips only while moving outward, so a ball past an edge isn't flipped back and forth
        // every frame.
        if (image.x < radius && vx < 0 || image.x > game.width - radius && vx > 0) vx = -vx
        // The roll angle is distance over radius; the radius is floored at 1 so a zero radius
        // can't divide by zero.
        image.rotation += vx * dt / radius.coerceAtLeast(1f)
        if (image.y - radius > game.height) game.onBallMissed(this)
    }

    /**
     * A kick sends the ball up to about 3/4 of the game's height, sideways as far from the foot's
     * middle as it was hit, when the foot touches it while it falls.
     */
    fun kick() {
        // A rising ball can't be kicked again until it starts to fall.
        if (vy < 0) return
        val foot = game.foot
        val body = foot.getBody()
        val dx = image.x - body.x
        if (abs(dx) > body.width / 2 + collisionRadius) return
        if (image.y + collisionRadius < foot.top() || image.y - collisionRadius > foot.top() + body.height) return
        // From v = sqrt(2gh): the ball climbs 0.75 of the game's height before it stops.
        vy = -sqrt(2 * gravity() * game.height * 0.75f)
        // A hit at the foot's edge gives a sideways speed of 0.2 times the upward speed; a hit in
        // the middle gives none.
        vx = dx / (body.width / 2 + collisionRadius) * 0.2f * abs(vy)
        game.onBallCaught()
    }

    fun dispose() {
        vx = 0f
        vy = 0f
    }
}
