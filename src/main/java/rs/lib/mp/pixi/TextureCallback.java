/*
 * A single-method interface, so a lambda can serve as the callback that receives the Renderer.
 */
package rs.lib.mp.pixi;

public interface TextureCallback {
    void onLoaded(Renderer renderer);
}
