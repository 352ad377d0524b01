/*
 * A container that lays out wind speed, direction and gust labels and a direction arrow. The speed
 * label sits on the left of the first row, with the arrow and direction label to its right and the
 * gust label below the direction. All children are created in the constructor. onValidate
 * positions them from their current visibility and sizes, right-aligning the whole block within
 * the container width.
 */
package qg

import app.controls.LayoutContainer
import app.ui.widgets.ArrowWidget
import app.font.TextField
import app.font.TextFieldFactory
import app.landscape.LandscapeStage
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.max

/**
 * Owners change text and visibility through the exposed labels and arrow and then revalidate to
 * reposition them.
 */
class WindWidget(inspector: DisplayInspector) : LayoutContainer() {
    var speedLabel: TextField
        private set
    var directionLabel: TextField
        private set
    var gustLabel: TextField
        private set
    var arrow: ArrowWidget
        private set


    init {
        speedLabel = TextFieldFactory.create(inspector.primaryFontStyle())
        addChild(speedLabel)
        directionLabel = TextFieldFactory.create(inspector.secondaryFontStyle())
        directionLabel.alignment = 0
        addChild(directionLabel)
        gustLabel = TextFieldFactory.create(inspector.secondaryFontStyle())
        gustLabel.alignment = 0
        addChild(gustLabel)

        var landscapeStage = LandscapeStage.current()
        var scene = landscapeStage.uiAtlas
        var windSprite = scene.requireNamedTexture("arrow1")
        windSprite.mode = 2
        this.arrow = ArrowWidget(windSprite)
        // The arrow starts rotated PI/6 radians, which is 30 degrees.
        this.arrow.rotation = PI.toFloat() / 6f
        addChild(this.arrow)
    }

    override fun onValidate() {
        val scale = this.requireStage().colorScheme.density()
        val isSpeedVisible = speedLabel.isVisible
        val speedWidth = if (isSpeedVisible)
            speedLabel.width
        else 0f

        val isDirectionVisible = directionLabel.isVisible
        var dirWidth = if (isDirectionVisible)
            // The direction column is at least 24 density units wide, even for a short label.
            max(directionLabel.width, 24f * scale)
        else 0f
        // The arrow shares the row with the direction label, so it only counts when that label is shown
        if (isDirectionVisible && this.arrow.isVisible) {
            dirWidth += 3f * scale + arrow.width
        }

        val isGustVisible = gustLabel.isVisible
        val gustWidth = if (isGustVisible)
            gustLabel.width
        else 0f

        // The block is right-aligned: the start x is the width minus speed, a 3 unit gap and the
        // wider of the direction and gust columns. For example, with scale 1, width 200, speed 40,
        // direction 30 and gust 50, x starts at 107.
        var x = width - (speedWidth + 3f * scale + max(dirWidth, gustWidth))
        var y = scale

        if(this.speedLabel.isVisible) {
            this.speedLabel.x = floor(x)
            this.speedLabel.y = floor(scale)
            x += this.speedLabel.width + 2f * scale
        }

        if(this.arrow.isVisible) {
            var arrowX = scale * 1f + x
            this.arrow.x = floor(arrowX)
            // The arrow is placed 1 unit past the current x, and the next item begins 2 units
            // after the arrow's right edge.
            x = arrowX + (this.arrow.width + scale + scale)
            this.arrow.y = floor(scale)
        }

        if(directionLabel.isVisible) {
            this.directionLabel.x = floor(x)
            this.directionLabel.y = floor(scale)
            // The gust label goes just below the direction label when that label is shown, and
            // otherwise at y equal to scale.
            y = this.directionLabel.height + scale
        }

        if(this.speedLabel.isVisible) {
            // x is reset so that the gust label starts 3 units after the speed label, under the
            // arrow and direction column.
            x = this.speedLabel.x + this.speedLabel.width + 3f * scale
        }

        if(this.gustLabel.isVisible) {
            this.gustLabel.x = floor(x)
            this.gustLabel.y = floor(y)
            y += this.gustLabel.height
        }

        // The height is fixed at 24 density units, whatever the children measure.
        this.height = 24f * scale
    }

}
