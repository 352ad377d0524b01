package app.controls

import rs.lib.mp.pixi.KeyEvent

/**
 * The controls that can take focus, in the order they became focusable, and the one that has
 * it. D-pad keys move the focus along that order.
 */
class UiFocusManager : ActionProvider {
    private val focusableControls = ArrayList<UiControl>()
    private var focusedControl: UiControl? = null

    fun getFocusedControl(): UiControl? = focusedControl

    fun setFocusedControl(control: UiControl?) {
        // Unlike moveFocus, this calls setFocused on no control.
        focusedControl = control
    }

    /**
     * A control that stops being focusable loses the focus.
     */
    fun setFocusable(control: UiControl, value: Boolean) {
        if (value) {
            // No duplicates; the order is when each control first became focusable.
            if (!focusableControls.contains(control)) focusableControls.add(control)
            return
        }
        focusableControls.remove(control)
        // Only the record is cleared; setFocused(false) is not called here.
        if (focusedControl === control) focusedControl = null
    }

    fun focusPrevious(): Boolean = moveFocus(-1)

    /**
     * As elsewhere in the tree, a key arrives as key code 0 with the Android key code in
     * modifiers; up and left move back, down and right move on, on key down.
     */
    override fun processEvent(e: KeyEvent): Boolean {
        // Only key down (action 0) with key code 0 is handled.
        if (e.keyCode != 0 || e.getKeyAction() != 0) return false
        return when (e.modifiers) {
            // The Android D-pad codes: 19 up, 20 down, 21 left, 22 right.
            19, 21 -> focusPrevious()
            20, 22 -> moveFocus(1)
            else -> false
        }
    }

    /**
     * With nothing focused, moving on takes the first control and moving back the last; the
     * focus stops at either end.
     */
    private fun moveFocus(step: Int): Boolean {
        if (focusableControls.isEmpty()) return false
        // -1 when nothing is focused or the focused control is not in the list.
        val i = focusableControls.indexOf(focusedControl)
        val next = if (i == -1) {
            if (step > 0) 0 else focusableControls.size - 1
        } else {
            i + step
        }
        // At either end it returns false and leaves the focus as it was.
        if (next < 0 || next >= focusableControls.size) return false
        focusedControl?.setFocused(false)
        focusableControls[next].setFocused(true)
        return true
    }
}
