package resource

import java.io.IOException

/**
 * Where a resource's bytes are, and how to read them.
 */
interface ResourceLocator {
    /**
     * A failed read throws IOException, which Java callers see as checked.
     */
    @Throws(IOException::class)
    fun readBytes(): ByteArray
}
