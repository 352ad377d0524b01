package rs.core.file

import java.io.File

/**
 * A path under a file root.
 */
class FsPath(private val root: String, private val path: String) {
    /**
     * An absolute path is still joined under root: File("/a", "/b") is /a/b.
     */
    fun getPath(): String = File(root, path).path

    override fun toString() = getPath()
}
