package yo.lib.mp.model.landscape

/**
 * One view of a landscape: its id (null for the default view) and manifest.
 */
class LandscapeViewInfo(val owner: LandscapeInfo, val manifest: LandscapeViewManifest) {
    val id: String?
        get() = manifest.id

    val hasManifest: Boolean
        get() = true

    /**
     * The view's data changed: the owner info reports a manifest change on its next apply().
     */
    fun invalidate() {
        // Several invalidations before one apply() give a single event.
        owner.requestDelta().manifest = true
    }

    companion object {
        const val ID_NIGHT = "night"
    }
}
