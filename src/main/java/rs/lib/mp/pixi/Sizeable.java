package rs.lib.mp.pixi;

/**
 * A display object with a width and height of its own, rather than its content's.
 */
public interface Sizeable {
    float getWidth();

    float getHeight();

    void setWidth(float width);

    void setHeight(float height);

    /**
     * Two separate calls, width first; an implementation sees each on its own.
     */
    default void setSize(float width, float height) {
        setWidth(width);
        setHeight(height);
    }
}
