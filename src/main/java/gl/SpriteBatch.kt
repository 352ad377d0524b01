/*
 * Copies the caller's vertex and index arrays into direct, native-order buffers that are kept
 * between calls, points each attribute in turn at its slice of the interleaved floats, and draws
 * quadCount * 6 indices as triangles.
 */
package gl

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer

/**
 * A small mesh drawer: interleaved float vertices laid out by [attributes] (component count, GL
 * type) at attribute locations 0, 1, 2..., drawn as indexed triangles, 6 indices a quad.
 */
class SpriteBatch {
    val attributes = ArrayList<Pair<Int, Int>>()
    private var vertexBuffer: FloatBuffer? = null
    private var indexBuffer: ShortBuffer? = null

    fun draw(vertices: FloatArray, indices: ShortArray, quadCount: Int) {
        // A kept buffer is reused only while its capacity covers the data; otherwise a larger one
        // replaces it, so the buffers grow but never shrink.
        val vb = vertexBuffer?.takeIf { it.capacity() >= vertices.size }
            ?: ByteBuffer.allocateDirect(vertices.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().also { vertexBuffer = it }
        val ib = indexBuffer?.takeIf { it.capacity() >= indices.size }
            ?: ByteBuffer.allocateDirect(indices.size * 2).order(ByteOrder.nativeOrder()).asShortBuffer().also { indexBuffer = it }
        vb.clear(); vb.put(vertices); vb.flip()
        ib.clear(); ib.put(indices); ib.flip()
        // Every component counts as a 4-byte float. For example, layout (2, 4, 2) gives 8 floats,
        // a 32-byte stride.
        val stride = attributes.sumOf { it.first } * 4
        var offset = 0
        for ((i, a) in attributes.withIndex()) {
            // The position is counted in floats, not bytes, because vb is a FloatBuffer.
            vb.position(offset)
            GLES20.glEnableVertexAttribArray(i)
            GLES20.glVertexAttribPointer(i, a.first, a.second, false, stride, vb)
            offset += a.first
        }
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, quadCount * 6, GLES20.GL_UNSIGNED_SHORT, ib)
        for (i in attributes.indices) GLES20.glDisableVertexAttribArray(i)
    }

    fun dispose() {
        vertexBuffer = null
        indexBuffer = null
    }
}
