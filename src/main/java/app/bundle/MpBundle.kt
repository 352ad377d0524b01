package app.bundle

/** A platform-free bundle of named values; empty when made without a map. */
class MpBundle(map: Map<String, Any?>? = null) {
    /**
     * A null map becomes empty, so map is never null.
     */
    val map: Map<String, Any?> = map ?: emptyMap()
}
