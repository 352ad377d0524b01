package rs.lib.mp.pixi

import android.view.MotionEvent

/**
 * A pointer event of the Android host: the type is the MotionEvent's masked action (0 down, 1 up,
 * 2 move, 3 cancel, 5 and 6 a further pointer down and up), the position that of the pointer the
 * action is about.
 */
class RsMotionEvent(val motionEvent: MotionEvent) : RsEvent(
    motionEvent.actionMasked,
    motionEvent.getX(motionEvent.actionIndex),
    motionEvent.getY(motionEvent.actionIndex),
    motionEvent.eventTime
) {
    /**
     * Keeps the MotionEvent reachable as this event's native event.
     */
    init {
        nativeEvent = motionEvent
    }

    override fun getActionIndex(): Int = motionEvent.actionIndex

    /**
     * True only for the last pointer's up (1); a further pointer's up is 6.
     */
    fun isUp(): Boolean = type == MotionEvent.ACTION_UP

    fun isCanceled(): Boolean = isCancelled

    override fun getButtonState(): Int = motionEvent.buttonState

    override fun getPointerId(index: Int): Int = motionEvent.getPointerId(index)

    override fun getPointerType(index: Int): Int = motionEvent.getToolType(index)

    /**
     * The index is a pointer index (0 until getPointerCount()), not a pointer id; getPointerId
     * maps one to the other.
     */
    override fun getPointerX(index: Int): Float = motionEvent.getX(index)

    override fun getPointerY(index: Int): Float = motionEvent.getY(index)

    override fun getPointerCount(): Int = motionEvent.pointerCount
}
