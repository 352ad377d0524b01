package yo.lib.mp.model

import android.graphics.BitmapFactory
import app.App
import java.io.File
import java.io.IOException
import rs.core.RsError
import rs.core.task.Task
import rs.lib.mp.pixi.Point
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

/**
 * The landscapes the user made, in the app's files: landscape/<id>/ holds photo.jpg and
 * manifest.json. Used on the main thread.
 */
class LandscapeDiskRepository {
    /**
     * Read anew on each use and never creates the folder; File only names the path.
     */
    private val root: File
        get() = File(App.instance().filesDir, "landscape")

    /**
     * The folder of a landscape made here, or null for another id.
     */
    fun findLocalPath(id: String): String? {
        // Ids without ID_PREFIX are never looked up on disk, so they always give null.
        if (!id.startsWith(ID_PREFIX)) return null
        return File(root, id).takeIf { it.isDirectory }?.path
    }

    /**
     * Reserves a new landscape id by making its folder; the task's id stays null when that fails.
     */
    fun acquireNewId(): IdTask = IdTask()

    inner class IdTask : Task() {
        var id: String? = null
            private set

        override fun doStart() {
            // A missing root folder gives no taken ids. Names that don't parse as a number after
            // the prefix are skipped. For example, photo-1, photo-3 and photo-x give 3, so the new
            // id is photo-4; with no folders it is photo-1.
            val taken = root.list()?.mapNotNull { it.removePrefix(ID_PREFIX).toIntOrNull() } ?: emptyList()
            val newId = ID_PREFIX + ((taken.maxOrNull() ?: 0) + 1)
            // mkdirs also makes root when needed. It returns false for a folder that already
            // exists, so a taken id is never handed out twice.
            if (File(root, newId).mkdirs()) id = newId
        }
    }

    /**
     * Writes the photo (when given) and the manifest: the main info's one once the landscape has
     * a manifest, else a first one sized to the photo.
     */
    @Throws(IOException::class)
    fun save(id: String, photoJpg: ByteArray?, includeNomediaFile: Boolean) {
        val dir = File(root, id)
        if (!dir.isDirectory) throw IOException("landscape folder missing, id=$id")
        val photo = File(dir, PHOTO)
        if (photoJpg != null) photo.writeBytes(photoJpg)
        // Keeps the photo out of the device's media gallery
        if (includeNomediaFile) File(dir, ".nomedia").createNewFile()
        val manifestFile = File(dir, MANIFEST)
        // Once a manifest exists, it is rewritten from the main info, so requireMainInfo must
        // succeed here on the main thread; the photo is not measured again.
        val manifest = if (manifestFile.exists()) LandscapeInfo.requireMainInfo(id).manifest else createManifest(photo)
        manifestFile.writeText(manifest.serializeToString())
    }

    private fun createManifest(photo: File): LandscapeManifest {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(photo.path, options)
        // inJustDecodeBounds reads only the size. A file that can't be decoded leaves the size at
        // -1, and a missing photo fails here too.
        if (options.outWidth <= 0 || options.outHeight <= 0) throw IOException("photo unreadable, $photo")
        val manifest = LandscapeManifest()
        manifest.name = "Photo"
        val size = LandscapeManifest.OrientationInfo()
        // The pivot is the photo's centre: a 4000x3000 photo gives (2000, 1500).
        size.pivot = Point(options.outWidth / 2f, options.outHeight / 2f)
        size.undisclosedSize = Point(options.outWidth.toFloat(), options.outHeight.toFloat())
        manifest.setOrientationInfo(2, size)
        return manifest
    }

    companion object {
        const val ID_PREFIX = "photo-"
        const val PHOTO = "photo.jpg"
        const val MANIFEST = "manifest.json"
    }
}

/**
 * Saves a landscape made here to the disk repository (see LandscapeDiskRepository.save).
 */
class LandscapeSaveTask(private val repo: LandscapeDiskRepository, val landscapeId: String) : Task() {
    var includeNomediaFile = false
    var photoJpg: ByteArray? = null

    override fun doStart() {
        try {
            repo.save(landscapeId, photoJpg, includeNomediaFile)
        } catch (e: IOException) {
            // Only an IOException becomes the task's error; any other exception leaves doStart()
            // unhandled.
            errorFinish(RsError("Landscape save failed, id=$landscapeId", e))
        }
    }
}
