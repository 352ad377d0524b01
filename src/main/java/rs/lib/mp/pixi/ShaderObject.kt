/*
 * Draws a display object through a GL shader. On the first render call it binds to the renderer
 * and registers for surface-drop notifications, so after a drop the next render binds again and
 * reruns doInit. Each render merges the renderer's optional 2D matrix into the world transform,
 * expands the result to a 4x4 matrix, multiplies it with the projection and passes it to doRender.
 */
package rs.lib.mp.pixi

import gl.Shader

abstract class ShaderObject: DisplayObject() {
    protected var isGlInitialized:Boolean = false
    lateinit var renderer: Renderer
    protected var shader: Shader? = null
    private val tempTransform = MatrixUtils.createMatrix3()
    private val transpose: FloatArray = FloatArray(16)
    private val transform4: FloatArray = FloatArray(16)
    var useCulling: Boolean = true
    /**
     * The lambda is held in a field so that the same reference is both added to and removed from
     * surfaceDropped.
     */
    private val onSurfaceDropped: () -> Unit = { detachSurfaceListener() }

    private fun detachSurfaceListener() {
        // Clearing the flag makes the next render call attach again and rerun doInit.
        isGlInitialized = false
        renderer.surfaceDropped.remove(onSurfaceDropped)
    }

    private fun attachToRenderer(renderer: Renderer) {
        isGlInitialized = true
        renderer.surfaceDropped.add(onSurfaceDropped)
        // The renderer is stored before doInit runs, so subclasses can use it during
        // initialisation.
        this.renderer = renderer
        doInit()
    }

    protected override fun doDispose() {
        val shader = shader
        // The renderer is lateinit, so it is only touched once an attach has set it.
        if (isGlInitialized) {
            renderer.shaderManager.release(shader, true)
            this.shader = null
            detachSurfaceListener()
        }
    }

    fun render (renderer: Renderer, projection: FloatArray) {
        if (!isGlInitialized) {
            attachToRenderer(renderer)
        }
        var baseMatrix = worldTransform
        val renderMatrix = renderer.renderMatrix
        if (renderMatrix != null) {
            // Combine the renderer's 2D transform with the world transform
            tempTransform[0] = renderMatrix[0] * baseMatrix[0] + renderMatrix[1] * baseMatrix[3]
            tempTransform[1] = renderMatrix[0] * baseMatrix[1] + renderMatrix[1] * baseMatrix[4]
            // Both matrices are stored as affine rows [a, b, tx, c, d, ty]. For example, a render
            // translation of 10 over a world translation of 5 with identity scale gives 1*5 + 0*0
            // + 10 = 15.
            tempTransform[2] = renderMatrix[0] * baseMatrix[2] + renderMatrix[1] * baseMatrix[5] + renderMatrix[2]

            tempTransform[3] = renderMatrix[3] * baseMatrix[0] + renderMatrix[4] * baseMatrix[3]
            tempTransform[4] = renderMatrix[3] * baseMatrix[1] + renderMatrix[4] * baseMatrix[4]
            tempTransform[5] = renderMatrix[3] * baseMatrix[2] + renderMatrix[4] * baseMatrix[5] + renderMatrix[5]
            baseMatrix = tempTransform
        }

        // The projection takes a 4x4 matrix, so the 2D affine result is expanded first.
        MatrixUtils.toMatrix4(baseMatrix, transform4)
        MatrixUtils.transposeInto(transpose, 0, transform4, 0)
        MatrixUtils.multiply4(transform4, projection, transpose)
        doRender(transform4)

    }

    /**
     * This throws IllegalArgumentException while no shader is assigned, for example after dispose.
     */
    protected fun requireShader() = requireNotNull(shader)

    protected abstract fun doRender(matrix: FloatArray)

    protected abstract fun doInit()
}
