/*
 * Tests nine-part and three-part slicing. The parts classes cut rectangles out of a texture
 * region, and NineSlice and ThreeSlice place and stretch those parts as RegionImage children to
 * fit a given size. A NineSlice corner can be overridden, which swaps in a piece of the middle
 * texture. setUp installs a stage thread controller and registers an MpTexture with a renderer's
 * texture manager for every region to use.
 */
package ui.layout

import app.slices.ThreePartSlice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Texture
import y7.Clock
import app.slices.NineSlice as NinePartSlice

@RunWith(RobolectricTestRunner::class)
class SliceTest {
    private lateinit var texture: MpTexture

    @Before
    fun setUp() {
        Clock.setCurrentThreadController(ThreadController("stage"))
        val manager = Renderer("test").textureManager()
        texture = MpTexture(manager, 0)
        manager.register(texture)
    }

    @After
    fun tearDown() {
        Clock.setCurrentThreadController(null)
    }

    /**
     * Children are read by index, in the order the slice adds them.
     */
    private fun image(slice: NineSlice, i: Int) = slice.getChildAt(i) as RegionImage

    /**
     * Compared as one list, so a failure shows all four values at once.
     */
    private fun assertBox(x: Float, y: Float, w: Float, h: Float, image: RegionImage) {
        assertEquals(listOf(x, y, w, h), listOf(image.x, image.y, image.width, image.height))
    }

    @Test
    fun nineSliceStretchesMiddleAndKeepsBorders() {
        // A 30x30 region cut into nine 10x10 parts.
        val parts = NinePartSlice(Texture(texture, Rectangle(0f, 0f, 30f, 30f)), Rectangle(10f, 10f, 10f, 10f))
        // Rectangle is compared through toString.
        assertEquals(Rectangle(10f, 0f, 10f, 10f).toString(), parts.topCenter.rect.toString())
        assertEquals(Rectangle(20f, 20f, 10f, 10f).toString(), parts.bottomRight.rect.toString())

        val slice = NineSlice(parts)
        // Traced: borders stay 10 wide, so the middle is 100 − 20 = 80 wide at x 10 and the right
        // column sits at 90. In height the middle is 60 − 20 = 40 at y 10 and the bottom row sits
        // at 50.
        slice.setSize(100f, 60f)
        // Children go row by row, left to right: indices 0 to 8.
        assertBox(0f, 0f, 10f, 10f, image(slice, 0))
        assertBox(10f, 0f, 80f, 10f, image(slice, 1))
        assertBox(90f, 0f, 10f, 10f, image(slice, 2))
        assertBox(0f, 10f, 10f, 40f, image(slice, 3))
        assertBox(10f, 10f, 80f, 40f, image(slice, 4))
        assertBox(90f, 10f, 10f, 40f, image(slice, 5))
        assertBox(0f, 50f, 10f, 10f, image(slice, 6))
        assertBox(10f, 50f, 80f, 10f, image(slice, 7))
        assertBox(90f, 50f, 10f, 10f, image(slice, 8))

        // An overridden corner is replaced by a piece of the middle texture in its place.
        val topRight = image(slice, 2)
        // After the override, the child at index 8 is the replacement, which uses parts.middle and
        // takes the corner's box.
        slice.setSliceOverridden(NineSlice.Slots.Slot.TOP_RIGHT, true)
        val replacement = image(slice, 8)
        assertSame(parts.middle, replacement.requireRegion())
        assertBox(90f, 0f, 10f, 10f, replacement)
        slice.setSliceOverridden(NineSlice.Slots.Slot.TOP_RIGHT, false)
        // Clearing the override brings the count back to nine.
        assertEquals(9, slice.children.size)
        // The original corner is back, but at index 8, not at its first position 2.
        assertSame(topRight, image(slice, 8))
    }

    @Test
    fun threeSliceStretchesCenterBetweenEnds() {
        // Start 10, center 20, end 10 wide, 20 high; the height stretches the end caps.
        val parts = ThreePartSlice(Texture(texture, Rectangle(0f, 0f, 40f, 20f)), 10f, 20f)
        assertEquals(10f, parts.centerSize)
        val slice = ThreeSlice(parts)
        // Traced: the ends keep 10, so the center is 100 − 20 = 80 wide at x 10 and the end sits
        // at 90. All three take the height of 40.
        slice.setSize(100f, 40f)
        // Children are ordered start, end, center.
        val start = slice.getChildAt(0) as RegionImage
        val end = slice.getChildAt(1) as RegionImage
        val center = slice.getChildAt(2) as RegionImage
        assertEquals(listOf(0f, 10f, 40f), listOf(start.x, start.width, start.height))
        assertEquals(listOf(10f, 80f, 40f), listOf(center.x, center.width, center.height))
        assertEquals(listOf(90f, 10f, 40f), listOf(end.x, end.width, end.height))

        // Vertical parts cut the region top to bottom.
        val vertical = ThreePartSlice(Texture(texture, Rectangle(0f, 0f, 20f, 40f)), 10f, 20f, "vertical")
        // The vertical cut moves the center along y: y 10, height 20.
        assertEquals(Rectangle(0f, 10f, 20f, 20f).toString(), vertical.center.rect.toString())
        // at scale 2 the center starts below the start cap's scaled length
        val tall = ThreeSlice(vertical, 2f)
        tall.setSize(40f, 200f)
        // At scale 2 the start cap is 10 × 2 = 20 long, so the center starts at y 20.
        assertEquals(20f, tall.getChildAt(2).y)
    }
}
