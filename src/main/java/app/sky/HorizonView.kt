/*
 * Draws the sky's horizon gradient as a stack of vertically shaded tiles, with an optional solid
 * band below it. Three tiles are made up front. applyLayout colours and sizes one tile per pair of
 * consecutive gradient stops, hides the rest, then fits the band from the model's horizon level.
 * While on a stage the view listens to model changes and hides the whole tile container when cloud
 * cover is exactly 1 or the view is not rendered.
 */
package app.sky

import report.ErrorReporter
import kotlin.math.floor
import kotlin.math.roundToInt
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayTile
import rs.lib.mp.pixi.DisplayUtil
import ui.layout.RsBox
import yo.lib.mp.gl.landscape.sky.model.SkyModel

class HorizonView(private val skyModel: SkyModel) : RsBox() {

    private val quads = ArrayList<DisplayTile>()
    private val quadContainer = DisplayObjectContainer()
    private val horizonQuad = DisplayTile()

    init {
        this.addChild(this.quadContainer)
        val width = this.getWidth()
        val height = this.getHeight()
        val n = 3;
        for (i in 0..<n) {
            val quad = DisplayTile()
            quad.name = "quad_${i}"
            quad.setWidth(width)
            quad.setHeight(height)
            this.quads.add(quad)
            this.quadContainer.addChild(quad)
        }
        this.horizonQuad.name = "horizonQuad"
        this.isInteractive = true
    }

    private val modelListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            this@HorizonView.updateVisibility()
        }
    }

    private fun updateVisibility() {
        // Layout is invalidated only when the tiles are shown, so a hidden gradient does not
        // trigger a relayout.
        val flag = this.skyModel.weather.clouds.cover.getValue() != 1f && this.isRendered
        this.quadContainer.isVisible = flag
        if (flag) this.invalidate()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        this.skyModel.onChange.add(this.modelListener)
        this.updateVisibility()
    }

    override fun doStageRemoved() {
        this.skyModel.onChange.remove(this.modelListener)
        super.doStageRemoved()
    }


    override fun onRenderedChanged(value: Boolean) {
        if (!value) return
        this.updateVisibility()
    }

    override fun applyLayout() {
        if (this.getWidth().isNaN()) return
        val height = this.getHeight()
        val horizonColors = this.skyModel.getHorizonGradient()
        val n = horizonColors.size
        var y = 0f
        var c = horizonColors[0].getColor()
        run {
            var i = 1
            while (i < n) {
                val stop = horizonColors[i]
                val quad = this.quads[i - 1]
                quad.isVisible = true
                val c1 = c
                c = stop.getColor()
                quad.setVertexColor(0, c1)
                quad.setVertexColor(1, c1)
                quad.setVertexColor(2, c)
                quad.setVertexColor(3, c)
                quad.x = 0f
                quad.y = y
                quad.setWidth(this.getWidth().roundToInt().toFloat())
                // Stop positions run on a 0 to 255 scale of the height, and each tile's height is
                // the floored stop offset minus the running y. With a height of 200 and stops at
                // 0, 128 and 255, the tiles get heights of 100 and 100.
                var quadHeight = (floor((stop.getPosition() * height / 255).toDouble()).toInt() - y).roundToInt().toFloat()
                quad.setHeight(quadHeight)
                y += quad.getHeight()
                i++
            }
        }

        run {
            var i = n - 1
            while (i < this.quads.size) {
                this.quads[i].isVisible = false
                i++
            }
        }

        var horizonY = Float.NaN
        if (!this.skyModel.getHorizonLevel().isNaN()) {
            // The band covers the distance from the sky's bottom to the horizon level, in scaled
            // units: a level of 300, a sky height of 250 and a scale of 2 give 100.
            val extraHeight = ((this.skyModel.getHorizonLevel() - this.skyModel.getSkyHeight()) * this.skyModel.getScale()).toInt().toFloat()
            if (extraHeight < 0f) {
                ErrorReporter.report(IllegalStateException("extraHeight < 0"))
            } else {
                this.horizonQuad.color = c
                this.horizonQuad.x = 0f
                this.horizonQuad.y = y
                this.horizonQuad.setWidth(this.getWidth())
                this.horizonQuad.setHeight(extraHeight)
                horizonY = extraHeight
            }
        }

        // The band goes to nestChild with a flag that holds only when its size was set above and
        // the model shows the horizon.
        DisplayUtil.nestChild(this.quadContainer, this.horizonQuad, !horizonY.isNaN() && this.skyModel.isHorizonVisible())
    }

}
