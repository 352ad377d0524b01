package rs.lib.mp.pixi

import rs.core.event.Event

abstract class RsEvent(val type: Int, val x: Float, val y: Float, private val timestamp: Long) : Event("RsEvent") {

    /**
     * Type codes 0 and 5 count as presses; 1, 3 and 6 as releases; 2 as a double click.
     */
    val isPress: Boolean
        get() = type == 0 || type == 5
    val isRelease: Boolean
        get()= type == 1 || type == 3 || type == 6
    val isDoubleClick: Boolean
        get() = type == 2

    /**
     * The event is the primary pointer's (the first finger down).
     */
    val isPrimaryPointer: Boolean
        get() = getPointerId(getActionIndex()) == 0
    lateinit var nativeEvent: Any
    var nativeTarget: Point? = null
    abstract fun getButtonState(): Int
    abstract fun getPointerId(index: Int): Int
    abstract fun getPointerType(index: Int): Int
    abstract fun getPointerX(index: Int): Float
    abstract fun getPointerY(index: Int): Float
    abstract fun getPointerCount(): Int
    var isHandled = false
    var isCancelled = false
    /**
     * True once any of consumed, handled or cancelled has been set.
     */
    val hasFlags: Boolean
    get() = consumed || isHandled || isCancelled

    var isPropagationStopped = false

    /**
     * Set by a handler to pass the event on to the next interactive ancestor.
     */
    var propagate: Boolean
        get() = !isPropagationStopped
        set(value) {
            isPropagationStopped = !value
        }

    /**
     * Set once the pointer has moved past the touch slop on that axis since the press.
     */
    var isHorizontalDrag = false
    var isVerticalDrag = false
    lateinit var target: DisplayObject

    fun isHorizontalMove(): Boolean = isHorizontalDrag

    /**
     * Index of the pointer with this id, or -1.
     */
    fun findPointerIndex(id: Int): Int = (0 until getPointerCount()).firstOrNull { getPointerId(it) == id } ?: -1

    /**
     * Index of the pointer the event's action is about.
     */
    open fun getActionIndex(): Int = 0

    companion object {}

}
