package rs.lib.mp.pixi

/**
 * A display object that draws itself with its own GL state. The batch flushes before calling
 * [draw] and clears the renderer's transform and clip rect for the call.
 */
abstract class DisplayNode : DisplayObject() {
    /**
     * Sets up any GL state it needs itself; the batch has already drawn what it held.
     */
    abstract fun draw(renderer: Renderer)
}
