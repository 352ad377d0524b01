/*
 * Keeps a thin tile along the bottom edge of the given panel. doAdded must run before
 * layoutTimeTop, which reads the lateinit tile.
 */
package app.clock

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayTile

class TimeTopPanel(private val panel: ForecastPanel) : DisplayObjectContainer() {
    private lateinit var timeTop: DisplayTile
    private var topHeight = 0

    override fun doAdded() {
        super.doAdded()
        val stage = requireStage()
        // Truncates, so a dpiScale of 1.75 gives 3.5, stored as 3.
        topHeight = (2 * stage.colorScheme.dpiScale()).toInt()
        timeTop = DisplayTile()
        timeTop.height = topHeight.toFloat()
        addChild(timeTop)
    }

    fun layoutTimeTop() {
        timeTop.x = 0f
        timeTop.width = panel.width
        timeTop.y = panel.height - topHeight
    }
}
