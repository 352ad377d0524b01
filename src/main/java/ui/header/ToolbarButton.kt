package ui.header

import app.controls.SkinnedButton
import app.header.TooltipButtonController
import screen.ScreenView

/**
 * A header toolbar button. A click runs currentAction: its default action, or what a tooltip
 * guide on it put there. Active (while its guide shows) it looks selected.
 */
class ToolbarButton(val host: ScreenView, val defaultAction: () -> Unit) : SkinnedButton() {
    /**
     * A var so a tooltip guide can swap the action; restoring it means setting defaultAction back.
     */
    var currentAction: () -> Unit = defaultAction
    var activeController: TooltipButtonController? = null

    override fun onClick() {
        // This runs whatever action is current at click time, not the one at creation.
        currentAction.invoke()
    }

    fun activate() {
        setSelected(true)
    }

    fun deactivate() {
        setSelected(false)
    }
}
