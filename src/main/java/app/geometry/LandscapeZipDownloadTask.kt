package app.geometry

import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream
import rs.core.file.FileDownloadTask
import rs.core.file.FileSystem
import rs.core.file.FsPath
import yo.lib.mp.model.appdata.AppdataServer

/**
 * Downloads `<fileName>_<version>.zip` of the landscape from the app-data server and unpacks it
 * into the landscape's download folder. The files named by setNames() must be in the zip; when
 * they are all in the folder already, nothing is downloaded unless forceReload is set.
 */
class LandscapeZipDownloadTask(landscape: Landscape, private val fileName: String, version: Int) : FileDownloadTask(
    AppdataServer.LANDSCAPE_ROOT_URL + "/" + landscapePath(landscape) + "/" + fileName + "_" + version + ".zip",
    File(FsPath(FileSystem.instance.getCacheRoot(), "appdata/landscape/" + landscapePath(landscape)).getPath(), fileName + "_" + version + ".zip")
) {
    private val directory = FsPath(FileSystem.instance.getCacheRoot(), "appdata/landscape/" + landscapePath(landscape))
    private var names: List<String> = emptyList()
    private var forceReload = false

    fun setNames(names: List<String>) {
        this.names = names
    }

    fun setForceReload(value: Boolean) {
        forceReload = value
    }

    fun getDirectory(): FsPath = directory

    fun getFileName(): String = fileName

    /**
     * Cached only when every listed name is a file in the folder. With no names set, it counts as
     * cached unless forceReload is set.
     */
    override fun isCached(): Boolean = !forceReload && names.all { File(directory.getPath(), it).isFile }

    override fun process() {
        val dir = File(directory.getPath()).canonicalFile
        ZipInputStream(file.inputStream()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                // Canonical paths resolve "..", so an entry may only land directly in the folder.
                // An entry inside a subfolder throws, which means the zip must be flat.
                val out = File(dir, entry.name).canonicalFile
                if (out.parentFile != dir) throw IOException("zip entry out of place, ${entry.name}")
                if (!entry.isDirectory) out.outputStream().use { zip.copyTo(it) }
            }
        }
        // The zip is deleted only after it is fully unpacked; a failed unpack leaves it in place.
        file.delete()
        val missing = names.filter { !File(dir, it).isFile }
        // All missing names are reported together, after the zip is already gone.
        if (missing.isNotEmpty()) throw IOException("$missing missing in $url")
    }

    companion object {
        private fun landscapePath(landscape: Landscape) = AppdataServer.resolveNativeLandscapePath(landscape.requireInfo().id)
    }
}
