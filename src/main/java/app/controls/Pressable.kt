package app.controls

/**
 * A display that shows a pressed look, told by the control that owns it.
 */
interface Pressable {
    /**
     * Only the look changes here; the owning control keeps the pressed state.
     */
    fun setPressed(value: Boolean)
}
