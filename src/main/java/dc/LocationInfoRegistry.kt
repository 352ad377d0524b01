package dc

import location.LocationInfo

/**
 * The infos of the locations loaded from the weather server, by id.
 */
object LocationInfoRegistry {
    private val infos = HashMap<String, LocationInfo>()

    fun put(info: LocationInfo) {
        infos[info.id] = info
    }

    fun contains(id: String): Boolean = infos.containsKey(id)

    /**
     * Throws NoSuchElementException for an unknown id; check contains() first.
     */
    fun getById(id: String): LocationInfo = infos.getValue(id)
}
