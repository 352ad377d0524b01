/*
 * Draws a resizable nine-part frame from a NinePartSlice: the corners keep their scale, the edge
 * pieces stretch along one axis and the middle fills the rest. The constructor derives baseScale
 * from scaleFactor and the top-left texture density, and turns the source frame and normalizedGrid
 * into a base size and border geometry. invalidate then lays the pieces out for the current size.
 * A corner can be hidden or swapped for a piece of the middle texture through the overrides map,
 * which invalidate checks before the corner field.
 */
package ui.layout

import app.slices.NineSlice as NinePartSlice
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.SizedObject

class NineSlice(textures: NinePartSlice, scaleFactor: Float = 1f): SizedObject() {
    companion object Slots {
        enum class Slot {
            TOP_LEFT,
            TOP_RIGHT,
            BOTTOM_LEFT,
            BOTTOM_RIGHT
        }
    }

    /**
     * One substitute image per corner slot; a null or absent entry means the corner field itself
     * is used.
     */
    private val overrides = mutableMapOf<Slots.Slot, RegionImage?>()
    private var topLeft :RegionImage
    private val topCenter: RegionImage
    private var topRight: RegionImage
    private val middleLeft: RegionImage
    private val middleCenter: RegionImage
    private val middleRight: RegionImage
    private var bottomLeft: RegionImage
    private val bottomCenter: RegionImage
    private var bottomRight: RegionImage

    private val baseWidth: Float
    private val baseHeight: Float
    /**
     * x and y are the left and top border sizes and width and height the base center span, all
     * times baseScale; e.g. baseWidth 30 with x 10 and width 10 leaves a right border of 10.
     */
    private val borders: Rectangle
    private var baseScale: Float = 1f


    /**
     * Only the four corners can be addressed; edges and middle have no slot.
     */
    private fun getSlice(slot: Slots.Slot): RegionImage {
        return when(slot) {
            Slots.Slot.TOP_LEFT -> topLeft
            Slots.Slot.TOP_RIGHT -> topRight
            Slots.Slot.BOTTOM_LEFT -> bottomLeft
            Slots.Slot.BOTTOM_RIGHT -> bottomRight
        }
    }

    init {
        baseScale = scaleFactor * textures.topLeft.texture.density
        topLeft = RegionImage(textures.topLeft)
        topCenter = RegionImage(textures.topCenter)
        topRight = RegionImage(textures.topRight)
        middleLeft = RegionImage(textures.middleLeft)
        middleCenter = RegionImage(textures.middle)
        middleCenter.name = "middleCenter"
        middleRight = RegionImage(textures.middleRight)
        bottomLeft = RegionImage(textures.bottomLeft)
        bottomCenter = RegionImage(textures.bottomCenter)
        bottomRight = RegionImage(textures.bottomRight)

        val size = textures.subTexture.frame
        baseWidth = size.width * baseScale
        baseHeight = size.height * baseScale

        addChild(topLeft)
        addChild(topCenter)
        addChild(topRight)
        addChild(middleLeft)
        addChild(middleCenter)
        addChild(middleRight)
        addChild(bottomLeft)
        addChild(bottomCenter)
        addChild(bottomRight)

        val normalizedSlices: Rectangle = textures.normalizedGrid

        borders = Rectangle(
            normalizedSlices.x * baseScale,
            normalizedSlices.y * baseScale,
            normalizedSlices.width * baseScale,
            normalizedSlices.height * baseScale
        )
    }

    override fun invalidate() {
        if (getWidth() <= 0f || getHeight() <= 0f) return

        val texScale = topLeft.requireRegion().texture.density

        // Box width minus both side borders; with baseWidth 30, borders.width 10 and a box width
        // of 100 this gives 80.
        val centerWidth = getWidth() - (baseWidth - borders.width)
        val centerHeight = getHeight() - (baseHeight - borders.height)

        val topBorderHeight = borders.height
        val rightBorderWidth = Math.max(0f, baseWidth - (borders.x + borders.width))
        val bottomBorderHeight = Math.max(0f, baseHeight - (borders.y + borders.height))

        val topLeftSlice = overrides[Slots.Slot.TOP_LEFT] ?: topLeft

        topLeftSlice.scaleX = baseScale * 1f
        topLeftSlice.scaleY = baseScale * 1f

        // Pieces in a row are chained: each x is the left neighbour's x plus its current width, so
        // these steps must run left to right.
        topCenter.x = topLeftSlice.x + topLeftSlice.getWidth()
        // Spans the box minus the left and right borders, clamped at zero and divided by the
        // texture density before the slice's scale is set.
        topCenter.setWidth(Math.max(0f, (getWidth() - (borders.x + rightBorderWidth)) / texScale))
        topCenter.scaleX = baseScale * 1f
        topCenter.scaleY = baseScale * 1f

        val topRightSlice = overrides[Slots.Slot.TOP_RIGHT] ?: topRight
        topRightSlice.x = topCenter.x + topCenter.getWidth()
        topRightSlice.scaleX = baseScale * 1f
        topRightSlice.scaleY = baseScale * 1f

        middleLeft.y = borders.y
        middleLeft.setHeight((getHeight() - (borders.y + bottomBorderHeight)) / texScale)
        middleLeft.scaleX = baseScale * 1f
        middleLeft.scaleY = baseScale * 1f

        middleCenter.x = middleLeft.x + middleLeft.getWidth()

        middleCenter.y = borders.y
        // The middle is sized directly in box units through updateVertices, not through scale.
        middleCenter.updateVertices(centerWidth, centerHeight)

        middleRight.x = middleCenter.x + middleCenter.getWidth()
        middleRight.y = borders.y
        middleRight.setHeight((getHeight() - (borders.y + bottomBorderHeight)) / texScale)
        middleRight.scaleX = baseScale * 1f
        middleRight.scaleY = baseScale * 1f

        // Box height minus the bottom border; e.g. baseHeight 30, borders.y 10, borders.height 10
        // and a height of 60 give 50.
        val bottomY = getHeight() - (baseHeight - (borders.y + borders.height))

        val bottomLeftSlice = overrides[Slots.Slot.BOTTOM_LEFT] ?: bottomLeft
        bottomLeftSlice.x=0f
        bottomLeftSlice.y=bottomY
        bottomLeftSlice.scaleX = baseScale * 1f
        bottomLeftSlice.scaleY = baseScale * 1f

        bottomCenter.y = bottomY
        bottomCenter.x = borders.x
        bottomCenter.setWidth(Math.max(0f, (getWidth() - (borders.x + rightBorderWidth)) / texScale))
        bottomCenter.scaleX = baseScale * 1f
        bottomCenter.scaleY = baseScale * 1f

        val bottomRightSlice = overrides[Slots.Slot.BOTTOM_RIGHT] ?: bottomRight
        bottomRightSlice.x = bottomCenter.x + bottomCenter.getWidth()
        bottomRightSlice.y = bottomY
        bottomRightSlice.scaleX = baseScale * 1f
        bottomRightSlice.scaleY = baseScale * 1f


    }

    fun setSliceVisible(slot: Slots.Slot, value: Boolean) {
        val slice = getSlice(slot)
        // Being in the display list stands for visibility, so a call that matches the current
        // state does nothing.
        if ((slice.parent != null) == value) return
        if (value) addChild(slice) else removeChild(slice)
    }

    fun setSliceOverridden(slot: Slots.Slot, f: Boolean) {
        // The corner's frame is read before the corner is hidden and gives the size of the
        // substitute.
        val texture = checkNotNull(getSlice(slot).requireRegion())
        val bounds = texture.frame
        setSliceVisible(slot, !f)
        val override = overrides[slot]
        // Visibility was already set above, so a repeated call still syncs it but creates no
        // second substitute.
        if ((override != null) == f) return

        if (f) {
            // The corner is replaced by a piece of the middle texture of the same size
            val image = RegionImage(middleCenter.requireRegion())
            overrides[slot] = image
            image.updateVertices(bounds.width, bounds.height)
            addChild(image)
        }
        else {
            removeChild(checkNotNull(override))
            overrides[slot] = null
        }
        // Runs layout so the substitute is scaled and placed like the corner it replaces.
        invalidate()
    }

}
