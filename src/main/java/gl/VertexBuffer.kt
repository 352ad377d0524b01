package gl

import android.opengl.GLES20
import vertex.VertexAttribute
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer

/**
 * An interleaved vertex layout drawn from client memory. Attribute i (in [attributes] order) is
 * fed to location i; integer types are normalised (bytes and shorts to 0..1). Index data set with
 * [setIndices] is used by draws that pass no indices.
 */
class VertexBuffer {
    private val attributes = ArrayList<VertexAttribute>()
    private var indices: ShortArray? = null
    private var indexBuffer: ShortBuffer? = null
    private var vertexBytes: ByteBuffer? = null
    private var drawIndexBuffer: ShortBuffer? = null

    fun attributes(): MutableList<VertexAttribute> = attributes

    fun setIndices(indices: ShortArray) {
        this.indices = indices
        // Rewound to 0 so GL reads the indices from the start.
        indexBuffer = shortBuffer(indices.size).also { it.put(indices).position(0) }
    }

    /**
     * Draws all of `data` with `mode` (e.g. GL_TRIANGLES); `indices`, when given, replace the
     * stored ones for this call; with neither, vertices are drawn in order.
     */
    fun draw(data: FloatArray, indices: ShortArray?, mode: Int) {
        val bytes = vertexBuffer(data.size * 4)
        // The float view starts at position 0 in native order and leaves the byte buffer's
        // position alone.
        bytes.asFloatBuffer().put(data, 0, data.size)
        // With (3, GL_FLOAT) and (4, GL_UNSIGNED_BYTE) the stride is 16, so 40 floats (160 bytes)
        // give 10 vertices.
        val vertexCount = data.size * 4 / stride()
        // The count comes from the indices passed in, then the stored ones, then the vertex count.
        drawWith(bytes, indices, indices?.size ?: this.indices?.size ?: vertexCount, vertexCount, mode)
    }

    /**
     * Draws the first `indexCount` indices over the first `dataLength` shorts of `data`, which
     * carry the interleaved records byte for byte.
     */
    fun draw(data: ShortArray, indices: ShortArray?, mode: Int, indexCount: Int, dataLength: Int) {
        val bytes = vertexBuffer(dataLength * 2)
        bytes.asShortBuffer().put(data, 0, dataLength)
        drawWith(bytes, indices, indexCount, dataLength * 2 / stride(), mode)
    }

    private fun drawWith(bytes: ByteBuffer, indices: ShortArray?, indexCount: Int, vertexCount: Int, mode: Int) {
        val stride = stride()
        var offset = 0
        for (i in attributes.indices) {
            val (size, type) = attributes[i]
            bytes.position(offset)
            GLES20.glEnableVertexAttribArray(i)
            // Every non-float type is normalised, so colour bytes read 0..1.
            GLES20.glVertexAttribPointer(i, size, type, type != GLES20.GL_FLOAT, stride, bytes)
            // The offset is in bytes, so with a float3 position the colour starts at 12.
            offset += size * typeSize(type)
        }
        bytes.position(0)
        val elements: Buffer? = if (indices != null) {
            var buffer = drawIndexBuffer
            // The per-draw index buffer only grows, and is reused while large enough.
            if (buffer == null || buffer.capacity() < indices.size) {
                buffer = shortBuffer(indices.size)
                drawIndexBuffer = buffer
            }
            buffer.clear()
            buffer.put(indices).position(0)
            buffer
        } else indexBuffer
        // With no index data at all, vertices are drawn in order.
        if (elements != null) {
            GLES20.glDrawElements(mode, indexCount, GLES20.GL_UNSIGNED_SHORT, elements)
        } else {
            GLES20.glDrawArrays(mode, 0, vertexCount)
        }
        for (i in attributes.indices) GLES20.glDisableVertexAttribArray(i)
    }

    private fun stride(): Int = attributes.sumOf { it.first * typeSize(it.second) }

    private fun vertexBuffer(byteCount: Int): ByteBuffer {
        var buffer = vertexBytes
        // Grows only. clear() resets position and limit before each fill.
        if (buffer == null || buffer.capacity() < byteCount) {
            buffer = ByteBuffer.allocateDirect(byteCount).order(ByteOrder.nativeOrder())
            vertexBytes = buffer
        }
        buffer.clear()
        return buffer
    }

    fun dispose() {
        indices = null
        indexBuffer = null
        vertexBytes = null
        drawIndexBuffer = null
    }

    private companion object {
        fun shortBuffer(count: Int): ShortBuffer =
            ByteBuffer.allocateDirect(count * 2).order(ByteOrder.nativeOrder()).asShortBuffer()

        /**
         * Any other type, such as the byte types, counts as 1 byte.
         */
        fun typeSize(type: Int): Int = when (type) {
            GLES20.GL_FLOAT, GLES20.GL_INT, GLES20.GL_UNSIGNED_INT, GLES20.GL_FIXED -> 4
            GLES20.GL_SHORT, GLES20.GL_UNSIGNED_SHORT -> 2
            else -> 1
        }
    }
}
