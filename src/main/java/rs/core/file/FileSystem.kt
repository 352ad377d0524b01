package rs.core.file

/**
 * The app's file roots: the cache (set by the app at its start to its cache folder) and an
 * optional fallback root (none here).
 */
class FileSystem {
    private var cacheRoot: String? = null

    fun setCacheRoot(path: String) {
        cacheRoot = path
    }

    /**
     * Throws IllegalStateException until the app has set the root.
     */
    fun getCacheRoot(): String = checkNotNull(cacheRoot) { "cacheRoot not set" }

    fun getFallbackRoot(): String? = null

    companion object {
        @JvmStatic
        val instance = FileSystem()
    }
}
