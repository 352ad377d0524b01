package bitmap

/**
 * A decoded image as pixel bytes for a GL upload: rows top to bottom, channels bytes a pixel
 * (4 is RGBA with straight alpha, 1 is one value).
 */
abstract class RsBitmap {
    abstract val width: Int
    abstract val height: Int
    abstract val channels: Int
    /**
     * Holds width × height × channels bytes; for example, a 4 × 2 RGBA image is 32 bytes.
     */
    abstract val data: ByteArray?

    /**
     * Scales the image to width x height; mode 1 filters.
     */
    abstract fun resize(width: Int, height: Int, mode: Int)
}
