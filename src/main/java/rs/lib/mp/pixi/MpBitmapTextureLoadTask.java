package rs.lib.mp.pixi;

import loading.LoadTarget;

/**
 * Texture task that records the produced texture and its LoadTarget; both start null until set.
 */
public abstract class MpBitmapTextureLoadTask extends TextureTask {
    private Texture texture;
    private LoadTarget target;

    public final Texture getTexture() {
        return this.texture;
    }

    public final LoadTarget getTarget() {
        return this.target;
    }

    /**
     * Lets subclasses test for a texture without the getter's nullable result.
     */
    protected final boolean hasTexture() {
        return this.texture != null;
    }

    public final void setTexture(Texture texture) {
        this.texture = texture;
    }

    public final void setTarget(LoadTarget target) {
        this.target = target;
    }
}
