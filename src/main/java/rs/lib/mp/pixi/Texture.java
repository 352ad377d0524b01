package rs.lib.mp.pixi;

/**
 * A region of a GL texture: the base MpTexture and a frame in its pixels. Callers name the base
 * mpTexture, baseTexture or texture, and the frame frame, rect or area.
 */
public class Texture {
    private final MpTexture mpTexture;
    private final Rectangle frame;

    public Texture(MpTexture mpTexture, Rectangle frame) {
        this.mpTexture = mpTexture;
        this.frame = frame;
    }

    /**
     * The whole texture, at its size now.
     */
    public Texture(MpTexture mpTexture) {
        // The frame takes the texture's size at construction; a later resize of the texture does
        // not grow it.
        this(mpTexture, new Rectangle(0f, 0f, mpTexture.getWidth(), mpTexture.getHeight()));
    }

    public MpTexture getMpTexture() {
        return mpTexture;
    }

    /**
     * getBaseTexture, getTexture and texture() all return the same base texture, and the frame
     * getters below all return the one frame.
     */
    public MpTexture getBaseTexture() {
        return mpTexture;
    }

    public MpTexture getTexture() {
        return mpTexture;
    }

    public MpTexture texture() {
        return mpTexture;
    }

    /**
     * Returns the frame itself, so changing it changes this region.
     */
    public Rectangle getFrame() {
        return frame;
    }

    public Rectangle getRect() {
        return frame;
    }

    public Rectangle rect() {
        return frame;
    }

    public Rectangle getArea() {
        return frame;
    }
}
