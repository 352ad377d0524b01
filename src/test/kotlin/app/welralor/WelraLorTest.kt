/*
 * Robolectric test of WelraLor, a row of 8 px dots laid out symmetrically about the middle of the
 * set width, 16 apart, with the selected index drawn from the crumb-selected atlas region. It
 * checks the layout after count changes, selection changes and an out-of-range index.
 */
package app.welralor

import app.controls.idle
import app.controls.startStage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.RegionImage
import y7.Clock

@RunWith(RobolectricTestRunner::class)
class WelraLorTest {
    @After
    fun tearDown() {
        Clock.setCurrentThreadController(null)
    }

    @Test
    fun dotsAreCentred16ApartWithTheSelectedOneInItsOwnTexture() {
        val stage = startStage()
        val dots = WelraLor()
        dots.setWidth(100f)
        dots.setCrumbCount(4)
        dots.setSelectedIndex(1)
        stage.addChild(dots)
        idle()
        val images = dots.children.filterIsInstance<RegionImage>().sortedBy { it.x }
        // 8 px dots about the middle (50): centres 26, 42, 58, 74.
        assertEquals(listOf(22f, 38f, 54f, 70f), images.map { it.x })
        val selected = stage.uiAtlas.requireRegion("crumb-selected").frame.x
        // Comparing frame x tells which image uses the selected texture.
        assertEquals(listOf(false, true, false, false), images.map { it.requireRegion().frame.x == selected })
        assertEquals(14f, dots.getHeight(), 0f)

        dots.setCrumbCount(2)
        dots.setSelectedIndex(0)
        idle()
        val two = dots.children.filterIsInstance<RegionImage>().sortedBy { it.x }
        // Two dots have centres 42 and 58, so edges 38 and 54.
        assertEquals(listOf(38f, 54f), two.map { it.x })
        assertEquals(selected, two[0].requireRegion().frame.x)
        // An index past the count leaves the dots where they were.
        dots.setSelectedIndex(2)
        idle()
        assertEquals(listOf(38f, 54f), two.map { it.x })
        // Three dots: the middle one sits on the middle.
        dots.setCrumbCount(3)
        idle()
        // Centres 34, 50 and 66 give edges 30, 46 and 62.
        assertEquals(listOf(30f, 46f, 62f), dots.children.filterIsInstance<RegionImage>().map { it.x }.sorted())
    }
}
