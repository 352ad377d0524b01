package gl

import android.opengl.GLES20
import rs.core.RsError

/**
 * A linked GL program made of one vertex and one fragment stage.
 *
 * Attributes are bound to locations 0, 1, 2... in the order the vertex stage declares them, which
 * is the order a [VertexBuffer] lays them out. Matrix slot n is the n-th `uniform mat4` declared
 * (vertex stage first).
 */
class Shader(val name: String, vertexSource: String, fragmentSource: String) {
    var programId = 0
        private set
    private val matrixNames = ArrayList<String>()
    private val uniformLocations = HashMap<String, Int>()

    init {
        val attributes = declaredNames(vertexSource, "attribute")
        // Both stages are scanned, so a mat4 declared only in the fragment stage still gets a
        // slot. A mat4 declared in both stages takes two slots.
        matrixNames.addAll(declaredNames(vertexSource + "\n" + fragmentSource, "uniform", "mat4"))
        val vs = compile(GLES20.GL_VERTEX_SHADER, vertexSource)
        val fs = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vs)
        GLES20.glAttachShader(program, fs)
        // Attribute bindings take effect at link time, so they are set before glLinkProgram.
        for (i in attributes.indices) GLES20.glBindAttribLocation(program, i, attributes[i])
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        // The stages are no longer needed once linked (or failed).
        GLES20.glDeleteShader(vs)
        GLES20.glDeleteShader(fs)
        // On failure the program is deleted before throwing, and programId stays 0.
        if (status[0] == 0) {
            val info = GLES20.glGetProgramInfoLog(program)
            GLES20.glDeleteProgram(program)
            throw RsError("Shader \"$name\" link failed: $info")
        }
        programId = program
    }

    private fun compile(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) {
            val info = GLES20.glGetShaderInfoLog(shader)
            GLES20.glDeleteShader(shader)
            val stage = if (type == GLES20.GL_VERTEX_SHADER) "vertex" else "fragment"
            throw RsError("Shader \"$name\" $stage stage compile failed: $info")
        }
        return shader
    }

    fun bind() {
        GLES20.glUseProgram(programId)
    }

    fun use() = bind()

    /**
     * Sets `count` column-major 4x4 matrices on the named mat4 uniform.
     */
    fun setUniformMatrix(name: String, matrix: FloatArray, count: Int) {
        GLES20.glUniformMatrix4fv(location(name), count, false, matrix, 0)
    }

    /**
     * Sets `count` column-major 4x4 matrices on the matrix in slot `slot`.
     */
    fun setUniformMatrix(slot: Int, matrix: FloatArray, count: Int) {
        // A slot at or past the number of declared mat4 uniforms throws IndexOutOfBoundsException.
        GLES20.glUniformMatrix4fv(location(matrixNames[slot]), count, false, matrix, 0)
    }

    /**
     * Sets a float vector uniform; the vector size is values.size / count (1 to 4).
     */
    fun setUniform(name: String, values: FloatArray, count: Int) {
        val location = location(name)
        // For example, 8 values with count 2 is a pair of vec4s. A count of 0 throws
        // ArithmeticException.
        when (values.size / count) {
            1 -> GLES20.glUniform1fv(location, count, values, 0)
            2 -> GLES20.glUniform2fv(location, count, values, 0)
            3 -> GLES20.glUniform3fv(location, count, values, 0)
            4 -> GLES20.glUniform4fv(location, count, values, 0)
            else -> throw IllegalArgumentException("Uniform \"$name\": ${values.size} values for $count items")
        }
    }

    private fun location(uniform: String): Int {
        // A name the program lacks is cached as -1, and GL ignores uniform calls on -1.
        return uniformLocations.getOrPut(uniform) { GLES20.glGetUniformLocation(programId, uniform) }
    }

    fun dispose() {
        // A second call, or a call after a failed link, does nothing.
        if (programId == 0) return
        GLES20.glDeleteProgram(programId)
        programId = 0
    }

    companion object {
        /**
         * Names declared as `<qualifier> [precision] <type> <name>;`, in source order, optionally
         * only those of one type.
         */
        private fun declaredNames(source: String, qualifier: String, type: String? = null): List<String> {
            // Skips a precision word and an array suffix, so `uniform highp mat4 bones[4];` gives
            // "bones".
            val regex = Regex("""\b$qualifier\s+(?:(?:lowp|mediump|highp)\s+)?(\w+)\s+(\w+)\s*(?:\[[^\]]*\])?\s*;""")
            return regex.findAll(source)
                .filter { type == null || it.groupValues[1] == type }
                .map { it.groupValues[2] }
                .toList()
        }
    }
}
