package n9

/**
 * An image the user picked, in the format asked for; bytes is null when it could not be read or
 * converted.
 */
class PickedImage(val bytes: ByteArray?, val format: Format) {
    /**
     * JPEG is the only format, so every PickedImage is JPEG.
     */
    enum class Format {
        JPEG
    }
}
