/*
 * Tests the display-object tree on a fresh anonymous Stage that setUp builds for each test, after
 * it installs a Clock thread controller. Nodes are plain named DisplayObjectContainers, with
 * RegionImage used where a test needs an image. The tests check the values a parent passes down to
 * its subtree: child order and reparenting, lookups by name, path and regex, world transforms and
 * conversions of points and rects, clip intersection, alpha, visibility and enabled state, and
 * colour composition.
 */
package rs.lib.mp.pixi

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.thread.ThreadController
import y7.Clock

@RunWith(RobolectricTestRunner::class)
class SceneGraphTest {
    /**
     * setUp creates a new stage for each test, so children never carry over between tests.
     */
    private lateinit var stage: Stage

    @Before
    fun setUp() {
        Clock.setCurrentThreadController(ThreadController("test"))
        // Stage is created through an anonymous subclass, with its own Renderer.
        stage = object : Stage(Renderer("test")) {}
    }

    /**
     * The names set here are what getChildByName, findByPath and queryChildren match against.
     */
    private fun node(name: String) = DisplayObjectContainer().also { it.name = name }

    @Test
    fun childrenAreAddedInsertedReorderedAndRemoved() {
        val a = node("a")
        val b = node("b")
        val c = node("c")
        stage.addChild(a)
        stage.addChild(b)
        // Index 0 puts c in front of a and b, which were appended in order.
        stage.addChildAt(c, 0)
        assertEquals(listOf(c, a, b), stage.children)
        // b finds its stage through its parent, the stage itself.
        assertSame(stage, b.stage)
        // b is already a child, so it is taken out of index 2 and put back at 0, which gives b, c,
        // a.
        stage.addChildAt(b, 0)
        assertEquals(listOf(b, c, a), stage.children)
        // The index may be the count from before the child is taken out: it goes last.
        stage.addChildAt(a, 3)
        // a was already last, so the order does not change.
        assertEquals(listOf(b, c, a), stage.children)
        // A child added elsewhere leaves its old parent.
        a.addChild(c)
        // c now sits under a, so the stage keeps only b and a.
        assertEquals(listOf(b, a), stage.children)
        // c still reaches the stage through a.
        assertSame(stage, c.stage)
        // Removing a detaches its whole subtree, so c loses its stage as well.
        stage.removeChild(a)
        assertNull(a.stage)
        assertNull(c.stage)
        assertFalse(c.isOnStage)
    }

    @Test
    fun findsByNameAndPath() {
        val a = node("a")
        val b = node("b")
        // A RegionImage with a null region is enough for it to count as an image in
        // findImageByPath.
        val leaf = RegionImage(null).also { it.name = "leaf" }
        stage.addChild(a)
        a.addChild(b)
        b.addChild(leaf)
        assertSame(a, stage.getChildByName("a"))
        // The non-recursive lookup checks direct children only, and leaf is two levels down; the
        // Recursive variant descends and finds it.
        assertNull(stage.getChildByNameOrNull("leaf"))
        assertSame(leaf, stage.getChildByNameOrNullRecursive("leaf"))
        // Each '/' segment is looked up under the node found by the previous one.
        assertSame(leaf, DisplayUtil.findByPath(stage, "a/b/leaf"))
        assertSame(leaf, DisplayUtil.findImageByPath(stage, "a/b/leaf"))
        // An unknown middle segment gives null, not an exception.
        assertNull(DisplayUtil.findByPath(stage, "a/x/leaf"))
        // "a/b" ends at a container, not an image, so the image lookup gives null.
        assertNull(DisplayUtil.findImageByPath(stage, "a/b"))
        // The stage has a single direct child, a; b also matches the pattern but lives under a, so
        // it is not in the result.
        assertEquals(listOf(a), stage.queryChildren(Regex("[a-b]")))
    }

    @Test
    fun worldTransformsAndCoordinates() {
        val parent = node("p")
        parent.x = 100f
        parent.y = 50f
        parent.scale = 2f
        val child = node("c")
        child.x = 10f
        child.pivotX = 5f
        parent.addChild(child)
        stage.addChild(parent)
        val g = child.localToGlobal(Point(1f, 1f))
        // Traced: local x 1 minus pivot 5 plus child x 10 gives 6, times parent scale 2 gives 12,
        // plus parent x 100 gives 112; y is 1 times 2 plus 50, which gives 52.
        assertEquals(100f + (10f - 5f + 1f) * 2f, g.x, 1e-4f)
        assertEquals(50f + 2f, g.y, 1e-4f)
        // globalToLocal inverts the same chain and gives back (1, 1).
        val l = child.globalToLocal(g)
        assertEquals(1f, l.x, 1e-4f)
        assertEquals(1f, l.y, 1e-4f)
        // A transform change of the parent reaches the child.
        parent.x = 0f
        // With the parent at x 0, the same trace gives 0 + 6 × 2 = 12.
        assertEquals(12f, child.localToGlobal(Point(1f, 1f)).x, 1e-4f)
        // A distance is scaled by the parent's scale only, so 2 becomes 4.
        assertEquals(4f, child.distanceLocalToGlobal(2f), 1e-3f)
        parent.rotation = (Math.PI / 2).toFloat()
        // The result bounds the transformed corners. Local x from 0 to 10 maps to y = 2x + 60, so
        // 60 to 80. Local y from 0 to 20 maps to x = −2y, so −40 to 0. The width and height
        // therefore swap and double.
        val r = child.rectLocalToGlobal(Rectangle(0f, 0f, 10f, 20f))
        assertEquals(-40f, r.x, 1e-3f)
        assertEquals(60f, r.y, 1e-3f)
        assertEquals(40f, r.width, 1e-3f)
        assertEquals(20f, r.height, 1e-3f)
        // Rotated by 90 degrees, the way back still finds the local point.
        val turned = node("t")
        turned.x = 100f
        turned.y = 50f
        turned.rotation = (Math.PI / 2).toFloat()
        val inner = node("i")
        turned.addChild(inner)
        stage.addChild(turned)
        // Both conversions go through the rotated parent, so the round trip returns the starting
        // point.
        val back = inner.globalToLocal(inner.localToGlobal(Point(10f, 0f)))
        assertEquals(10f, back.x, 1e-3f)
        assertEquals(0f, back.y, 1e-3f)
        // Scaling after a 90 degree turn: x' = 2 * -y, y' = 3 * x.
        val m = MatrixUtils.createMatrix3()
        MatrixUtils.rotate(m, 1f, 0f)
        MatrixUtils.scale(m, 2f, 3f)
        // copyOf(6) compares only the first six entries of the matrix array.
        assertArrayEquals(floatArrayOf(0f, -2f, 0f, 3f, 0f, 0f), m.copyOf(6), 1e-6f)
    }

    @Test
    fun aClipOutsideItsParentsClipHidesItsChildren() {
        val outer = node("o")
        // The outer clip covers 0 to 100 on both axes.
        outer.clipRect = Rectangle(0f, 0f, 100f, 100f)
        val inner = node("i")
        // The inner clip covers x 200 to 210, wholly outside the outer clip, so the intersection
        // is empty.
        inner.clipRect = Rectangle(200f, 0f, 10f, 10f)
        val leaf = node("l")
        inner.addChild(leaf)
        outer.addChild(inner)
        stage.addChild(outer)
        // The empty intersection reaches the children; it does not read as "no clipping".
        assertTrue(inner.worldClipRect.width < 0f)
        // leaf has no clip of its own and takes inner's world clip unchanged.
        assertTrue(leaf.worldClipRect.isEqualTo(inner.worldClipRect))
    }

    @Test
    fun alphaVisibilityAndEnabledGoDownTheTree() {
        val parent = node("p")
        val child = node("c")
        parent.addChild(child)
        stage.addChild(parent)
        parent.alpha = 0.5f
        child.alpha = 0.5f
        // World alpha multiplies down the chain: 0.5 × 0.5 = 0.25.
        assertEquals(0.25f, child.worldAlpha, 1e-6f)
        parent.isVisible = false
        // The child's world visibility follows the hidden parent, and it comes back when the
        // parent is shown again.
        assertFalse(child.isWorldVisible)
        parent.isVisible = true
        assertTrue(child.isWorldVisible)
        parent.isEnabled = false
        // Disabling the parent disables the child's world state in the same way.
        assertFalse(child.isWorldEnabled)
    }

    @Test
    fun colourTransformsAndTintCompose() {
        val parent = node("p")
        val image = RegionImage(null)
        parent.addChild(image)
        stage.addChild(parent)
        // 0x80 in each channel gives a multiplier of 128/255.
        parent.multColor = 0x808080
        image.color = 0xff0000
        // The image's tint is applied first, then the parent's multiplier.
        val ct = checkNotNull(image.compositeColorTransform)
        assertEquals(0f, ct[0], 1e-6f)
        assertEquals(128 / 255f, ct[4], 1e-6f)
        assertEquals(0f, ct[5], 1e-6f)
        // The per-corner colours of the quad carry the same transform.
        assertEquals(128 / 255f, image.colorOffset[0], 1e-6f)
        // With the image's own transform cleared, colorMul still carries the parent's 128/255
        // multiplier.
        image.setColorTransform(null)
        assertEquals(128 / 255f, image.colorMul[0], 1e-6f)
        // A child inserted by index takes the parent's colour too.
        val inserted = RegionImage(null)
        // This uses addChildAt rather than addChild, and it must pick up the inherited colour too.
        parent.addChildAt(inserted, 0)
        assertEquals(128 / 255f, inserted.colorMul[0], 1e-6f)
    }
}
