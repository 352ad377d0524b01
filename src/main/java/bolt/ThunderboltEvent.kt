package bolt

import rs.core.event.Event

/**
 * type: "boltStart", "boltFlashStart", "boltFlashEnd" or "boltFinish".
 */
class ThunderboltEvent(type: String, private val bolt: Thunderbolt) : Event(type) {
    /**
     * Listeners read the bolt here; the event type tells which stage the bolt has reached.
     */
    fun getBolt(): Thunderbolt = bolt
}
