package app.geometry

import landscape.country.CountryLandscape
import landscape.pelsalix.PelsaLixScene
import landscape.photo.PhotoLandscape
import landscape.seaside.SeasideLandscape
import landscape.valley.ValleyLandscape
import yo.lib.mp.model.YoModel

/**
 * The landscapes a context can show: landscape id to a factory of its Landscape. The app's own
 * landscapes are in it from the start.
 */
class LandscapeRepository {
    /**
     * Ids registered here are looked up before the disk repository. Any other id with a local path
     * on disk gets a PhotoLandscape.
     */
    private val factories = HashMap<String, () -> Landscape>()

    init {
        register(ValleyLandscape.ID) { ValleyLandscape() }
        register(SeasideLandscape.ID) { SeasideLandscape() }
        register(PelsaLixScene.ID) { PelsaLixScene() }
        register(CountryLandscape.ID) { CountryLandscape() }
    }

    fun register(id: String, factory: () -> Landscape) {
        // Registering an id again replaces its factory.
        factories[id] = factory
    }

    /**
     * A landscape the user made (in the disk repository) shows its photo.
     */
    fun findLandscape(id: String): (() -> Landscape)? = factories[id] ?: YoModel.landscapeManager.diskRepo.findLocalPath(id)?.let { { PhotoLandscape() } }
}
