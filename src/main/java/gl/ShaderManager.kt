package gl

import resource.PathLocator
import rs.core.RsError
import rs.lib.mp.pixi.Renderer

/**
 * The renderer's GL shader cache. A shader file under assets/ holds both stages: the vertex stage,
 * then a line [FRAGMENT_MARKER], then the fragment stage. Each define is prepended to both stages
 * as `#define NAME`. One program is kept per (path, defines) and shared by reference count;
 * when the renderer's surface drops, the programs went with it and the cache starts empty.
 */
class ShaderManager {
    private class Entry(val key: String, val shader: Shader) {
        var refCount = 0
    }

    private val entries = HashMap<String, Entry>()
    /**
     * The programs are gone with the lost surface, so entries are forgotten rather than deleted.
     */
    private val onSurfaceDropped: () -> Unit = { entries.clear() }
    private var listening = false

    fun getShader(renderer: Renderer, path: String, defines: Set<String>): Shader {
        // Registers on the first renderer only, and only once.
        if (!listening) {
            listening = true
            renderer.surfaceDropped.add(onSurfaceDropped)
        }
        // Defines are sorted, so {B, A} and {A, B} share the key "sky.glsl[A,B]".
        val key = path + defines.sorted().joinToString(",", "[", "]")
        val entry = entries.getOrPut(key) { Entry(key, load(path, defines)) }
        entry.refCount++
        return entry.shader
    }

    /**
     * Drops one reference. When none are left and `dispose` is true, the program is deleted and
     * forgotten; otherwise it stays cached for the next request.
     */
    fun release(shader: Shader?, dispose: Boolean) {
        if (shader == null) return
        // A shader this cache did not create, or has already dropped, is ignored.
        val entry = entries.values.firstOrNull { it.shader === shader } ?: return
        // Extra releases keep the count at 0 rather than going negative.
        if (entry.refCount > 0) entry.refCount--
        if (entry.refCount == 0 && dispose) {
            entries.remove(entry.key)
            shader.dispose()
        }
    }

    private fun load(path: String, defines: Set<String>): Shader {
        val source = PathLocator(path).readBytes().decodeToString()
        val lines = source.lines()
        // The marker line is matched after trimming and belongs to neither stage.
        val split = lines.indexOfFirst { it.trim() == FRAGMENT_MARKER }
        if (split == -1) throw RsError("Shader $path has no $FRAGMENT_MARKER line")
        val header = defines.joinToString("") { "#define $it\n" }
        val vertex = header + lines.subList(0, split).joinToString("\n")
        val fragment = header + lines.subList(split + 1, lines.size).joinToString("\n")
        return Shader(path, vertex, fragment)
    }

    companion object {
        const val FRAGMENT_MARKER = "//#fragment"
    }
}
