/*
 * Draws a circular background with an icon centered on it and takes the colors and alphas of both
 * from the stage's color scheme, reapplying them whenever the scheme changes while the control is
 * on stage.
 */
package app.ui.widgets

import app.controls.UiControl
import rs.core.event.EventListener
import rs.lib.mp.pixi.RegionImage

class RefreshSwitch : UiControl() {
    /**
     * Both images must be assigned before init, because doInit reads their sizes.
     */
    lateinit var circle: RegionImage
    lateinit var icon: RegionImage
    private val refreshListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            applyColors()
        }
    }
    override fun getStyleName() = "RefreshSwitch"

    private fun applyColors() {
        val colorScheme = requireStage().colorScheme
        val backgroundColor = colorScheme.getColor("backgroundColor")
        val backgroundAlpha = colorScheme.getFloat("backgroundAlpha")
        circle.color = backgroundColor
        circle.alpha = backgroundAlpha

        val color = colorScheme.getColor("color")
        val alpha = colorScheme.getFloat("alpha")
        this.icon.color = color
        this.icon.alpha = alpha
    }

    override fun doInit() {
        circle.mode = 2
        addChild(circle)

        // Size and pivot match the circle, so rotation spins the switch about its center.
        setSize(circle.getWidth(), circle.getHeight())
        pivotX = circle.getWidth() / 2f
        pivotY = circle.getHeight() / 2f

        icon.mode = 2
        addChild(icon)
        // Center the icon inside the circle
        icon.x = circle.getWidth() / 2f - icon.getWidth() / 2f
        icon.y = circle.getHeight() / 2f - icon.getHeight() / 2f
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Subscribed on stage entry and removed in doStageRemoved, then applied at once so colors
        // are correct before any change event.
        requireStage().colorScheme.getOnChange().add(refreshListener)
        applyColors()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        requireStage().colorScheme.getOnChange().remove(refreshListener)
    }

    companion object {
    }
}
