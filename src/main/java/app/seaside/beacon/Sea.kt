package app.seaside.beacon

import app.geometry.ActorComponent
import ba.Projector
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * The sea of a seaside picture: its boat lanes, each with a container in depth order (far lanes
 * behind), the projector of the water plane, and its parts: the beacon, the masts and the boats.
 * It joins the picture only once the picture shows, and its parts find their display objects
 * among the picture's symbols.
 */
class Sea : ActorComponent("sea") {
    /**
     * One boat lane: depth range (projector units) and the x range the boats cross (art px).
     */
    class Lane(val minZ: Float, val maxZ: Float, val leftX: Float, val rightX: Float)

    /**
     * One container per lane; index i belongs to lanes[i].
     */
    private val laneContainers = Array(lanes.size) { DisplayObjectContainer().also { c -> c.name = "lane$it" } }
    /**
     * The horizon is at y 120 and the water at depth 0 at y 240.
     */
    private val projector = Projector(500f, HORIZON_Y, waterY, 160f)

    init {
        add(Beacon())
        add(Masts())
        add(CuttersPart())
    }

    fun getLaneContainers(): Array<DisplayObjectContainer> = laneContainers

    fun getProjector(): Projector = projector

    override fun attach() {
        // Skipped only while the parent has no view; with no parent at all, attach goes ahead.
        if (parent?.hasView() == false) return
        super.attach()
    }

    override fun doCreateContent(): DisplayObject {
        val c = DisplayObjectContainer()
        c.name = name
        // Added from last to first: lanes run from near to far, so lane 2 (z 800..1200) goes in
        // first and lies behind lane 0.
        for (i in laneContainers.indices.reversed()) c.addChild(laneContainers[i])
        return c
    }

    /**
     * Takes the lane containers off the content; the containers themselves are kept and can be
     * added again.
     */
    override fun doDetach() {
        (dob as? DisplayObjectContainer)?.removeChildren()
    }

    /**
     * Lookups go to the parent picture's symbols; with no parent the result is null.
     */
    override fun findDisplayObject(name: String?): DisplayObject? = parent?.findDisplayObject(name)

    companion object {
        const val HORIZON_Y = 120f

        /**
         * The screen y (art px) of the water at depth 0.
         */
        const val waterY = 240f

        @JvmField
        val lanes = arrayOf(Lane(100f, 300f, 0f, 320f), Lane(400f, 700f, 0f, 320f), Lane(800f, 1200f, 0f, 320f))

        // Index 0 is the near water (masts, beam) and index 2 is the beacon.
        private val distances = floatArrayOf(400f, 800f, 1500f)

        /**
         * Distances (meters) for the colours: [0] the near water (masts, beam), [2] the beacon.
         */
        @JvmStatic
        fun getDistances(): FloatArray = distances
    }
}
