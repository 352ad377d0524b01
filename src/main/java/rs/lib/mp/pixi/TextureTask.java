/*
 * Keeps a texture task's state on top of Task: the texture it produces, its index, quality, atlas
 * index, and complete and cancelled flags, all plain fields set by callers. TaskFactory lets code
 * create new tasks without naming a concrete subclass.
 */
package rs.lib.mp.pixi;

public abstract class TextureTask extends rs.core.task.Task {
    /**
     * Public, so any code can assign it directly, and MpBitmapTextureLoadTask's setter writes this
     * same field.
     */
    public MpTexture texture;
    private int index;
    private boolean complete;
    private boolean cancelled;
    private int quality = 2;
    private int atlasIndex = -1;

    protected TextureTask() {
    }

    public final int getQuality() {
        return this.quality;
    }

    public final void setQuality(int quality) {
        this.quality = quality;
    }

    public final int getAtlasIndex() {
        return this.atlasIndex;
    }

    public final void setAtlasIndex(int atlasIndex) {
        this.atlasIndex = atlasIndex;
    }

    public final boolean isCancelled() {
        return this.cancelled;
    }

    public final int getIndex() {
        return this.index;
    }

    public final boolean isComplete() {
        return this.complete;
    }

    public final void setComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * Returns the texture, or throws IllegalStateException if none has been set, for callers that
     * cannot go on without one.
     */
    public final MpTexture requireTexture() {
        MpTexture texture = this.texture;
        if (texture != null) {
            return texture;
        } else {
            throw new IllegalStateException("Required value was null.".toString());
        }
    }

    public final void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public abstract static class TaskFactory {
        public abstract TextureTask create();
    }
}
