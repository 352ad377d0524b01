package landscape.pelsalix

import app.geometry.ActorComponent
import app.geometry.Landscape
import landscape.views.NightViewSwitcher
import pelsalix.PelsaLixLandscape
import rs.core.task.CompositeTask
import rs.lib.mp.pixi.DisplayObject
import season.SpriteTreeSeasonBook

/**
 * The "pelsalix" landscape (landscape/pelsalix/): a meadow with two Easter eggs hidden on its
 * "ground_mc".
 */
class PelsaLixScene : Landscape() {
    private val viewSwitcher = NightViewSwitcher()

    override fun doInit() {
        rootPart.add(viewSwitcher)
        rootPart.add(Picture())
    }

    override fun onPreload(parent: CompositeTask) {
        viewSwitcher.preloadViews(parent)
    }

    /**
     * Each shown picture gets the egg part, in a part bound to the picture's sprite.
     */
    class Picture : SpriteTreeSeasonBook("picture") {
        private var eggHost: ActorComponent? = null

        override fun setView(value: DisplayObject?) {
            super.setView(value)
            // The old host goes on every change, even to null, so eggs never stay on a replaced
            // sprite.
            eggHost?.dispose()
            eggHost = null
            // No host while the picture is detached, the view is null or the sprite has no parent.
            if (!attached || value == null || value.parent == null) return
            val host = ActorComponent("ground")
            // The host takes the shown sprite as its display object instead of making its own.
            host.dob = value
            add(host)
            host.add(PelsaLixLandscape())
            eggHost = host
        }
    }

    companion object {
        const val ID = "pelsalix"
    }
}
