/*
 * Queries GL ES limits and extension support and stores them in static fields. Each getter returns
 * what the last initialize call found, or the defaults if none has run. initialize calls GLES20
 * directly, so it needs a current GL context on the calling thread.
 */
package rs.lib.mp.pixi;

public final class GlCapabilities {
    public static final GlCapabilities INSTANCE = new GlCapabilities();
    private static int glVersion = 2;
    public static int maxAnisotropy = 1;
    public static int maxTextureSize;
    private static boolean vertexArrayObjectSupported;
    private static boolean halfFloatColorBuffer;

    private GlCapabilities() {
    }

    /**
     * Throws IllegalStateException when glGetString returns null for the extensions, which it does
     * when the query fails.
     */
    public final void initialize() {
        float[] floatResult = new float[1];
        int[] intResult = new int[1];
        String glExtensions = android.opengl.GLES20.glGetString(android.opengl.GLES20.GL_EXTENSIONS);
        if (glExtensions == null) {
            throw new IllegalStateException("Required value was null.".toString());
        } else {
            String versionString = android.opengl.GLES20.glGetString(android.opengl.GLES20.GL_VERSION);
            if (versionString == null) {
                versionString = "2.0";
            }

            // Any version string containing OpenGL ES 3. counts as 3; a null version falls back to
            // 2.0 and so gives 2.
            glVersion = (kotlin.text.StringsKt.contains(versionString, "OpenGL ES 3.", false) ? 3 : 2);
            rs.core.MpLoggerKt.log("glVersion=" + glVersion);

            // Starts at 0, so without the anisotropic extension maxAnisotropy drops from its
            // default of 1 to 0. With the extension, the float limit is truncated and capped; for
            // example, 16.0 gives 8.
            int anisotropy = 0;
            if (kotlin.text.StringsKt.contains(glExtensions, "filter_anisotropic", false)) {
                android.opengl.GLES20.glGetFloatv(android.opengl.GLES11Ext.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT, floatResult, 0);
                anisotropy = Math.min((int) floatResult[0], 8);
            }
            maxAnisotropy = anisotropy;
            android.opengl.GLES20.glGetIntegerv(android.opengl.GLES20.GL_MAX_TEXTURE_SIZE, intResult, 0);
            maxTextureSize = intResult[0];
            halfFloatColorBuffer = this.glVersion >= 3 || kotlin.text.StringsKt.contains(glExtensions, "color_buffer_half_float", false);
            // True for version 3 and up, or when any of the three vertex array object extensions
            // is listed.
            vertexArrayObjectSupported = this.glVersion < 3 && !kotlin.text.StringsKt.contains(glExtensions, "OES_vertex_array_object", false) && !kotlin.text.StringsKt.contains(glExtensions, "ARB_vertex_array_object", false) && !kotlin.text.StringsKt.contains(glExtensions, "APPLE_vertex_array_object", false) ? false : true;
        }
    }

    public final int getGlVersion() {
        return glVersion;
    }

    public final int getMaxAnisotropy() {
        return maxAnisotropy;
    }

    public final int getMaxTextureSize() {
        return maxTextureSize;
    }

    public final boolean isHalfFloatColorBuffer() {
        return halfFloatColorBuffer;
    }

    public final boolean isVertexArrayObjectSupported() {
        return vertexArrayObjectSupported;
    }
}
