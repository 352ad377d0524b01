/*
 * Builds a table that maps names to frame rectangles from an atlas structure and shifts each frame
 * down by yOffset. It then hands out Texture regions, or RegionImage wrappers around them, that
 * all cover the one shared texture. Queries by prefix return names sorted without regard to case,
 * and createTextures turns those names into regions in the same order. Calling dispose releases
 * the shared texture that every region handed out refers to.
 */
package rs.lib.mp.pixi

import atlas.AtlasStructure

open class TextureAtlas(
    val texture: MpTexture,
    atlas: AtlasStructure,
    yOffset: Int
) {
    /**
     * A LinkedHashMap keeps the atlas order. If a name appears twice, the later entry replaces the
     * earlier one.
     */
    private var frames: MutableMap<String, Rectangle> = LinkedHashMap()

    init {
        for (i in 0 until atlas.entryCount()) {
            val entry = atlas.entryAt(i)
            val name = entry.name()
            // A missing or malformed coordinate becomes 0 instead of making construction fail.
            val x = parseIntOrZero(entry.x()).toFloat()
            // Only y is shifted. For example, an entry y of "20" with a yOffset of 100 gives a
            // frame top of 120.
            val y = parseIntOrZero(entry.y()).toFloat() + yOffset
            val width = parseIntOrZero(entry.width()).toFloat()
            val height = parseIntOrZero(entry.height()).toFloat()
            val frame = Rectangle(x, y, width, height)
            val pivotX = entry.pivotX()
            val pivotY = entry.pivotY()
            frames[name] = frame
        }
    }

    fun requireNamedTexture(name: String): RegionImage {
        return requireNotNull(findNamedTexture(name))
    }

    fun findNamedTexture(name: String): RegionImage? {
        // Each call builds a new Texture and RegionImage, and nothing is cached.
        val texture = findRegion(name) ?: return null
        val result = RegionImage(texture)
        result.name = name
        return result
    }

    /**
     * This throws IllegalArgumentException when the name is not in the table.
     */
    fun requireRegion(name: String): Texture {
        return requireNotNull(findRegion(name))
    }

    /**
     * Creates a new texture for the named frame, or returns null if there is no such frame.
     */
    fun findRegion(name: String): Texture? {
        val atlasFrame = frames[name]
        return if (atlasFrame != null) Texture(texture, atlasFrame) else  null
    }



    /**
     * When a list is passed in, matches are added after its existing items and the whole list is
     * returned as an array.
     */
    fun createTextures (prefix: String = "", textures: ArrayList<Texture>? = null): Array<Texture> {
        val result = textures?: ArrayList<Texture>()
        val filteredNames = getNamesWithPrefix(prefix)
        filteredNames.forEach { name ->
            val texture = findRegion(name)
            if (texture != null) {
                result.add(texture)
            }
        }
        return result.toTypedArray()
    }

    fun dispose() {
        texture.dispose()
    }

    fun getNamesWithPrefix(prefix: String): List<String> {
        val map = frames
        val result = ArrayList<String>()
        val ii = map.keys.iterator()
        while (ii.hasNext()) {
            val name = ii.next()
            // An index of 0 means the name starts with the prefix, so an empty prefix matches
            // every name.
            if (name.indexOf(prefix) == 0) {
                result.add(name)
            }
        }

        val sortFunInstance: Comparator<String?> = NameComparator()
        // The order is lexicographic and ignores case, so "frame10" sorts before "Frame2".
        result.sortWith(sortFunInstance)
        return result
    }

    private class NameComparator: Comparator<String?> {
        private fun compareNames(a: String?, b: String?): Int {
            if (a == null && b == null) {
                return 0
            }
            // Nulls sort first, although the keys taken from the table are never null.
            if (a == null) {
                return -1
            }
            return if (b == null) {
                1
            } else a.compareTo(b, ignoreCase = true)
        }

        override fun compare(a: String?, b: String?): Int {
            return compareNames(a, b)
        }
    }


    fun findFrame(name: String): Rectangle? {
        return frames.get(name)
    }

    fun parseIntOrZero(s: String?): Int {
        var result = 0
        if (s == null || "" == s) {
            return result
        }
        try {
            // A value that is not an integer, such as "12.5", throws here and leaves the result at
            // 0.
            result = s.toInt()
        } catch (t: NumberFormatException) {
        }
        return result
    }
}
