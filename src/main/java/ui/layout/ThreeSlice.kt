/*
 * Draws a three-part bar, made of a start cap, a stretched center and an end cap, along the axis
 * named by textures.direction, "horizontal" or "vertical"; any other value leaves the pieces
 * unplaced. The constructor positions the pieces for the texture's own frame and sets the initial
 * size from it. invalidate fits the pieces to the current size and stretches the caps across the
 * bar so they match its thickness.
 */
package ui.layout

import app.slices.ThreePartSlice
import rs.core.log
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.SizedObject

class ThreeSlice(private val textures: ThreePartSlice, scaleFactor: Float = 1f): SizedObject() {
    private val startSlice: RegionImage
    private val endSlice: RegionImage
    private val centerSlice: RegionImage
    private var centerSize: Float = 0f
    private var sliceScale: Float = 1f


    init {
        sliceScale = textures.start.texture.density * scaleFactor
        startSlice = RegionImage(textures.start)
        endSlice = RegionImage(textures.end)
        centerSlice = RegionImage(textures.center)
        addChild(startSlice)
        addChild(endSlice)
        addChild(centerSlice)

        val startOffset = textures.size
        val endOffset = textures.centerSize
        val subTexture=textures.subTexture
        val bounds = subTexture.frame

        if (textures.direction == "horizontal") {
            // With a frame width of 50, size 10 and centerSize 15 this gives 25, which puts the
            // center at x 10 and the end at x 35.
            centerSize = bounds.width - startOffset - endOffset
            log("equation=${bounds.width - startOffset - endOffset}")
            log("centerSize=$centerSize")
            endSlice.x=centerSize+startOffset
            centerSlice.x=startOffset
        } else if (textures.direction == "vertical") {
            centerSize = bounds.height - startOffset - endOffset
            endSlice.y=centerSize+startOffset
            centerSlice.y=startOffset
        }

        setSize(bounds.width*scaleFactor,bounds.height*scaleFactor)
    }


    override fun invalidate() {
        if (getWidth() <= 0f || getHeight() <= 0f) return

        val subTexture=textures.subTexture
        val bounds = subTexture.frame

        if (textures.direction == "horizontal") {
            // Offsets are in box units; e.g. sliceScale 2, size 10, centerSize 15 and width 200
            // give offsets 20 and 30, a center width of 150 and the end at x 170.
            val startOffset = textures.size * sliceScale
            val endOffset = textures.centerSize * sliceScale
            // Ratio of box height to the scaled frame height, used to stretch the caps vertically.
            val scaleY = height / (bounds.height * sliceScale)

            startSlice.scaleX = sliceScale
            startSlice.scaleY = sliceScale * scaleY

            centerSlice.x=startOffset
            centerSlice.width=getWidth() - startOffset - endOffset
            centerSlice.height=getHeight()

            endSlice.x=getWidth() - endOffset
            endSlice.scaleX = sliceScale
            endSlice.scaleY = sliceScale*scaleY


        } else if (textures.direction == "vertical") {

            val startOffset = textures.size * sliceScale
            val endOffset = textures.centerSize * sliceScale
            // Mirrors the horizontal case, with the caps stretched to the box width; scaleY on the
            // next line is not declared in this branch and resolves outside it.
            val scaleX = getWidth() / (bounds.width * sliceScale)

            startSlice.scaleX = sliceScale * scaleX
            startSlice.scaleY = scaleY * sliceScale

            centerSlice.y=startOffset
            centerSlice.width=getWidth()
            centerSlice.height=getHeight() - startOffset - endOffset


            endSlice.y=getHeight() - endOffset
            endSlice.scaleX = scaleX * sliceScale
            endSlice.scaleY = 1f * sliceScale

        }

    }
}
