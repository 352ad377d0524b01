package atlas

/**
 * The frames of a texture atlas as its .bin lists them; sizes are kept as text.
 */
class AtlasStructure(private val entries: List<Entry>) {
    fun entryCount(): Int = entries.size

    fun entryAt(i: Int): Entry = entries[i]

    /**
     * x, y, width and height stay as text, unparsed. Any of them, and either pivot, may be null.
     */
    class Entry(private val name: String, private val x: String?, private val y: String?, private val width: String?, private val height: String?, private val pivotX: Float?, private val pivotY: Float?) {
        fun name() = name
        fun x() = x
        fun y() = y
        fun width() = width
        fun height() = height
        fun pivotX() = pivotX
        fun pivotY() = pivotY
    }
}
