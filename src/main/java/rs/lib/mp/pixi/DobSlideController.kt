/*
 * Slides a display object off, or back onto, the nearest edge of a layout box using an x or y
 * tween. The end of the slide is reported through the controller's own event dispatcher. slide
 * chooses the edge and sets up the tween and its listener, and disposeTween releases the tween.
 * box must be set before slide is called while the object is on a stage.
 */
package rs.lib.mp.pixi

import animation.Animation
import animation.AnimationListener
import animation.Tween
import ui.layout.RsBox
import rs.core.event.Event
import rs.core.event.EventDispatcher
import tween.DobTweens

class DobSlideController(private val dob: DisplayObject) {

    inner class SlideCompleteEvent : Event("DobSlideController")
    private var tween: Tween? = null

    var isSliding = false
        private set

    private var eventDispatcher = EventDispatcher()
    lateinit var box: RsBox

    /**
     * MODE_AUTO_HIDE slides the object in from the nearest edge. Any other mode slides it out to
     * that edge, and MODE_HIDDEN also hides it once the slide ends.
     */
    var mode = MODE_AUTO_HIDE
    private val slideCompleteEvent = SlideCompleteEvent()

    fun getEventDispatcher(): EventDispatcher {
        return this.eventDispatcher
    }

    fun disposeTween() {
        // Does nothing if no tween has been created yet.
        this.tween?.cancel()
        this.tween?.removeAllListeners()
        this.tween = null
    }

    fun slide() {
        val tween = this.tween
        if (tween != null && tween.isRunning()) {
            tween.cancel()
        }
        // With no stage there is nothing to animate, so completion is reported at once and
        // isSliding is left unchanged.
        if (this.dob.stage == null) {
            this.eventDispatcher.dispatch(this.slideCompleteEvent)
            return
        }
        this.isSliding = true
        var closestTo: Float
        var edge: Int
        var destX: Float
        var destY = 0f
        // Distances to the four edges are compared with strict less-than in the order left, right,
        // top, bottom, so a tie keeps the earlier edge. For example, in a box 1000 wide, an object
        // at x=700 with width 200 is 700 from the left and 100 from the right, so it heads toward
        // x=1000.
        closestTo = this.dob.x
        var destination = 0 - (this.dob.x + DisplayUtil.widthOf(dob))
        edge = EDGE_LEFT
        val rightDistance = box.width - (this.dob.x + DisplayUtil.widthOf(dob))
        if (rightDistance < closestTo) {
            destination = this.box.width.toFloat()
            edge = EDGE_RIGHT
            closestTo = rightDistance
        }
        val topDistance = this.dob.y
        if (topDistance < closestTo) {
            destY= -(this.dob.y + DisplayUtil.heightOf(dob))
            edge = EDGE_TOP
            closestTo = topDistance
        }
        if (box.height - (dob.y + DisplayUtil.heightOf(dob)) < closestTo) {
            destY= box.height.toFloat()
            edge = EDGE_BOTTOM
        }
        val isHorizontalSlide = edge == EDGE_LEFT || edge == EDGE_RIGHT
        // Auto-hide swaps the ends: the object jumps to the off-box position, and the tween takes
        // it back to where it was.
        if (this.mode == MODE_AUTO_HIDE) {
            if (isHorizontalSlide) {
                val x = this.dob.x
                this.dob.x = destination
                destination = x
            } else {
                val y = this.dob.y
                this.dob.y = destY
                destY = y
            }
        }
        this.tween?.cancel()
        val slideTween: Tween
        if (isHorizontalSlide) {
            destX=destination
            slideTween = DobTweens.createXTween(this.dob)
        } else {
            destX= destY
            slideTween = DobTweens.createYTween(this.dob)
        }
        this.tween = slideTween
        slideTween.setDuration(450)
        slideTween.addListener(object: AnimationListener {
            public override fun onAnimationEnd(animation: Animation) {
                isSliding = false
                getEventDispatcher().dispatch(slideCompleteEvent)
                if (mode == MODE_HIDDEN) {
                    dob.isVisible = false
                }
            }
        })
        // Made visible before the tween starts so that a slide-in can be seen.
        dob.isVisible = true

        slideTween.setTargetValue(destX)
        slideTween.start()
    }

    companion object {
        const val EDGE_LEFT: Int = 1
        const val EDGE_RIGHT: Int = 2
        const val EDGE_TOP: Int = 3
        const val EDGE_BOTTOM: Int = 4
        const val MODE_HIDDEN: Int = 2
        const val MODE_AUTO_HIDE: Int = 1
    }
}
