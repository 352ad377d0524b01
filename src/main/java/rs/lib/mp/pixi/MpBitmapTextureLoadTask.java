/*
 * Holds the settings for a bitmap texture load: filter, wrap, premultiplication and minimum
 * height, plus its load target. It builds on TextureTask's public texture field, which its
 * accessors read and write directly, so a texture set here is the one requireTexture returns.
 */
package rs.lib.mp.pixi;

import loading.LoadTarget;

public abstract class MpBitmapTextureLoadTask extends TextureTask {
    private LoadTarget target;
    private int filterMode;
    private int wrapMode = -1;
    private boolean premultiplied;
    private int minHeight = -1;

    /**
     * Returns null before a texture is set, whereas requireTexture throws; hasTexture lets
     * subclasses check first.
     */
    public final MpTexture getTexture() {
        return this.texture;
    }

    public final LoadTarget getTarget() {
        return this.target;
    }

    protected final boolean hasTexture() {
        return this.texture != null;
    }

    public final void setTexture(MpTexture texture) {
        this.texture = texture;
    }

    public final void setTarget(LoadTarget target) {
        this.target = target;
    }

    public final int getFilterMode() {
        return this.filterMode;
    }

    public final void setFilterMode(int filterMode) {
        this.filterMode = filterMode;
    }

    public final int getWrapMode() {
        return this.wrapMode;
    }

    public final void setWrapMode(int wrapMode) {
        this.wrapMode = wrapMode;
    }

    /**
     * Premultiplied: the pixel data is multiplied by alpha before the upload.
     */
    public final boolean isPremultiplied() {
        return this.premultiplied;
    }

    public final void setPremultiplied(boolean premultiplied) {
        this.premultiplied = premultiplied;
    }

    /**
     * The texture's least height in rows; -1 is none.
     */
    public final int getMinHeight() {
        return this.minHeight;
    }

    public final void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }
}
