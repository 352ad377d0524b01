package landscape.country

import airport.runaway.PlanesPart
import app.geometry.Landscape
import app.train.RailwayPart
import balloon.DisplayShape
import ba.Projector
import horse.HorseArea
import horse.WalkingHorsesPart
import landscape.views.NightViewSwitcher
import newyear.NewyearTreeSprite
import rs.core.task.CompositeTask
import yo.lib.gl.effect.sheep.SheepPart

/**
 * The "country" landscape (landscape/country/manifest.json): one plain 2000 x 1000 view under the
 * sky, seen through a projector (horizon at y 450, ground at 1000), with the land actors: planes
 * taking off from the runway, passenger trains stopping at the station, horses walking the pasture and a sheep flock on the meadow;
 * hot-air balloons in the sky and, in the New Year season, a New Year tree.
 */
class CountryLandscape : Landscape() {
    private val viewSwitcher = NightViewSwitcher()
    val planes = PlanesPart()
    val railway = RailwayPart("railway")
    val horses = WalkingHorsesPart("horses")
    /**
     * Four x, y corners: a 700 by 200 rectangle from (200, 760) to (900, 960), below the runway at
     * y 700.
     */
    val sheep = SheepPart("sheep", floatArrayOf(200f, 760f, 900f, 760f, 900f, 960f, 200f, 960f), 8)
    val balloons = DisplayShape("balloons")
    val newyearTree = NewyearTreeSprite(200f, "tree", "newyear")

    /**
     * Each part's settings are given before it is added; the pasture, runway and New Year layers
     * each get their own container.
     */
    override fun doInit() {
        rootPart.add(viewSwitcher)
        // Rail at y 560, 110 below the horizon at 450; the station at x 1100, 100 right of the
        // view's middle.
        railway.railY = 560f
        railway.stationX = 1100f
        rootPart.add(railway)
        val pasture = ViewLayer("pasture")
        rootPart.add(pasture)
        // The area runs from x -100 to 2100, 100 past each side of the 2000-wide view, at y 640.
        horses.areas = arrayListOf(HorseArea(-100f, 2100f, 640f))
        horses.scale = 1.5f
        pasture.add(horses)
        val runway = ViewLayer("runway")
        rootPart.add(runway)
        planes.runwayY = 700f
        runway.add(planes)
        rootPart.add(sheep)
        val newyear = ViewLayer("newyear")
        rootPart.add(newyear)
        newyear.add(newyearTree)
        rootPart.add(balloons)
    }

    override fun onActivate() {
        projector = Projector(1000f, 450f, 1000f, 1000f)
    }

    override fun onPreload(parent: CompositeTask) {
        viewSwitcher.preloadViews(parent)
    }

    companion object {
        const val ID = "country"
    }
}
