package resource

import java.io.File
import java.io.FileNotFoundException

/**
 * A resource by path: an absolute path is a file (a download); any other path is an app asset,
 * read as the class-path resource "assets/<path>" (the build puts src/main/assets there); an
 * "assets://" prefix says so explicitly.
 */
class PathLocator(val path: String) : ResourceLocator {
    override fun readBytes(): ByteArray {
        // A leading '/' alone marks a file.
        if (path.startsWith("/")) return File(path).readBytes()
        val stream = PathLocator::class.java.classLoader?.getResourceAsStream("assets/" + path.removePrefix("assets://")) ?: throw FileNotFoundException("asset not found, path=$path")
        return stream.use { it.readBytes() }
    }

    override fun toString() = path
}
