package rs.core.file

import java.io.File

/**
 * Paths are files, or app assets when they start with "assets://".
 */
object FileUtils {
    fun exists(path: String): Boolean {
        // Without the prefix the path is a file; a relative path resolves against the working
        // directory.
        if (!path.startsWith(ASSETS)) return File(path).exists()
        // An asset exists when the class path has it under assets/.
        return FileUtils::class.java.classLoader?.getResource("assets/" + path.removePrefix(ASSETS)) != null
    }

    const val ASSETS = "assets://"
}

object FilePaths {
    /** The path up to its last '/', or "" when it has none. */
    fun getDirectory(path: String): String = path.substringBeforeLast('/', "")
}
