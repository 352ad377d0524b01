package landscape.seaside

import app.geometry.Landscape
import app.seaside.beacon.Sea
import landscape.views.NightViewSwitcher
import rs.core.task.CompositeTask
import season.SpriteTreeSeasonBook

/**
 * The "seaside" landscape (landscape/seaside/): a picture of the sea with a beacon, masts in the
 * harbour and boats crossing the water.
 */
class SeasideLandscape : Landscape() {
    private val viewSwitcher = NightViewSwitcher()
    val sea = Sea()

    override fun doInit() {
        rootPart.add(viewSwitcher)
        val picture = Picture()
        rootPart.add(picture)
        // The sea is a child of the picture, added after the picture joins the root part.
        picture.add(sea)
    }

    override fun onPreload(parent: CompositeTask) {
        viewSwitcher.preloadViews(parent)
    }

    /**
     * Behaviour is all inherited; the class only fixes the part name.
     */
    class Picture : SpriteTreeSeasonBook("picture")

    companion object {
        const val ID = "seaside"
    }
}
