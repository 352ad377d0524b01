package app.font;

/**
 * The glyphs and metrics of one TextStyle. Metrics are in pixels; the ascent is negative, as
 * Android gives it, so a line's baseline lies -ascent below its top.
 */
public abstract class StyledFont {
    public abstract CharItem getCharItem(char c);

    public abstract float getLineHeight();

    /**
     * For example, an ascent of -12 puts the baseline 12 px below the line's top.
     */
    public abstract float getAscent();

    /**
     * The atlas texture was replaced, so the glyph regions are stale and must be placed again.
     */
    public abstract void onTextureReload();

    public abstract void dispose();
}
