package gpu;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * GPU stand-in: under Robolectric GLES20 calls do nothing and glGetString gives null. This shadow
 * answers the capability queries like a plain GL ES 3 device (4096 px textures, no anisotropic
 * filtering) and hands out texture names. Nothing is drawn. Registered in robolectric.properties.
 */
@Implements(GLES20.class)
public class ShadowGLES20 {
    private static int nextTextureId = 1;

    @Implementation
    protected static String glGetString(int name) {
        if (name == GLES20.GL_EXTENSIONS) return "GL_OES_vertex_array_object GL_EXT_color_buffer_half_float";
        if (name == GLES20.GL_VERSION) return "OpenGL ES 3.0 (GPU stand-in)";
        // Vendor, renderer and shading-language queries give null here; a real device answers
        // them.
        return null;
    }

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        // Other queries leave params unchanged; real GL fills them.
        if (pname == GLES20.GL_MAX_TEXTURE_SIZE) params[offset] = 4096;
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; i++) textures[offset + i] = nextTextureId++;
    }

    private static int nextObjectId = 1;

    @Implementation
    protected static int glCreateShader(int type) {
        return nextObjectId++;
    }

    @Implementation
    protected static int glCreateProgram() {
        return nextObjectId++;
    }

    /** Every shader compiles. */
    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        if (pname == GLES20.GL_COMPILE_STATUS) params[offset] = GLES20.GL_TRUE;
    }

    /** Every program links. */
    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        if (pname == GLES20.GL_LINK_STATUS) params[offset] = GLES20.GL_TRUE;
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
        for (int i = 0; i < n; i++) framebuffers[offset + i] = nextObjectId++;
    }

    @Implementation
    protected static int glCheckFramebufferStatus(int target) {
        return GLES20.GL_FRAMEBUFFER_COMPLETE;
    }
}
