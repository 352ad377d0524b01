/*
 * Builds a FrontBackTile over an AlphaSkin front and a plain DisplayTile back on a started stage.
 * It checks that one setSize sizes both faces and the front's image, and that setPressed reaches
 * the front's alpha.
 */
package app.clock

import app.controls.AlphaSkin
import app.controls.idle
import app.controls.startStage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayTile
import rs.lib.mp.pixi.RegionImage
import y7.Clock

@RunWith(RobolectricTestRunner::class)
class FrontBackTileTest {
    @After
    fun tearDown() {
        // startStage installs a thread controller on Clock. Clearing it keeps that controller out
        // of the next test.
        Clock.setCurrentThreadController(null)
    }

    @Test
    fun sizesBothFacesTogetherAndPassesThePressToPressableOnes() {
        val stage = startStage()
        val front = AlphaSkin(RegionImage(stage.uiAtlas.requireRegion("round-rect")))
        // With shadow alpha 0.4 the unpressed image shows at 1 − 0.4 = 0.6 and the pressed one at
        // 1, as the asserts below trace.
        front.setShadowAlpha(0.4f)
        val back = DisplayTile()
        val tile = FrontBackTile(front, back)
        stage.addChild(tile)
        tile.setSize(60f, 40f)
        idle()
        assertEquals(60f, front.getWidth(), 0f)
        assertEquals(40f, back.getHeight(), 0f)
        // the face's drawn image takes the size before any press
        val image = front.skin as RegionImage
        assertEquals(60f, image.width, 0f)
        assertEquals(40f, image.height, 0f)
        tile.setPressed(true)
        assertEquals(1f, front.skin.alpha, 0f)
        tile.setPressed(false)
        assertEquals(0.6f, front.skin.alpha, 1e-6f)
    }
}
