package yo.lib.mp.model.appdata

/**
 * The app-data server (weather, landscape files). Its address is the system property
 * `yo.server.url`; without it the address is loopback with nothing behind it, so downloads fail.
 */
object AppdataServer {
    val SERVER_URL: String
        get() = System.getProperty("yo.server.url") ?: "http://127.0.0.1:9"

    /**
     * Follows SERVER_URL on each access.
     */
    val LANDSCAPE_ROOT_URL: String
        get() = "$SERVER_URL/landscape"

    /**
     * A native landscape's folder on the server and in the download cache: its id.
     */
    fun resolveNativeLandscapePath(id: String): String = id

    /**
     * A landscape resource path ("<landscape>/<file>") as the appdata repository keys it.
     */
    fun buildRelativePathForLandscapeResource(path: String): String = path.trimStart('/')
}
