package landscape.valley

import app.geometry.Landscape
import landscape.views.NightViewSwitcher
import rs.core.task.CompositeTask
import season.SnowPartBook
import season.SpriteTreeSeasonBook

/**
 * The default landscape ("valley"): its views (with a night view), the season picture from the
 * app's assets (landscape/valley/<season>.png/.bin), or for the seasons they lack (spring,
 * autumn) from the app-data server (landscape/valley/<season>_1.zip), and the house on it, which
 * gets snow in winter.
 */
class ValleyLandscape : Landscape() {
    private val viewSwitcher = NightViewSwitcher()

    override fun doInit() {
        rootPart.add(viewSwitcher)
        val picture = Picture()
        rootPart.add(picture)
        // Called once the picture is in the root part.
        picture.setLandscape(this, 1)
        // The house part sits under the picture; winterSeason is set before it is added.
        picture.add(SnowPartBook("house", 1f).also { it.winterSeason = true })
    }

    override fun onPreload(parent: CompositeTask) {
        viewSwitcher.preloadViews(parent)
    }

    /**
     * Season picture loading is inherited; the class only fixes the part name.
     */
    class Picture : SpriteTreeSeasonBook("picture")

    companion object {
        const val ID = "valley"
    }
}
