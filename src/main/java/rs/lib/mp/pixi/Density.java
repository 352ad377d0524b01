/*
 * Maps quality indices 0 to 5 to a density scale and a bucket name, held in two parallel arrays.
 */
package rs.lib.mp.pixi;

public final class Density {
    public static final Density INSTANCE = new Density();
    public static final Density instance = INSTANCE;
    private static final float[] scales = new float[]{0.75F, 1.0F, 1.5F, 2.0F, 3.0F, 4.0F};
    public static final String[] names = new String[]{"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};

    private Density() {
    }

    /**
     * A quality outside 0 to 5 falls back to 1.0; for example, 6 gives 1.0 and 2 gives 1.5.
     */
    public final float getScale(int quality) {
        return (quality < 0 || quality >= 6 ? 1.0F : scales[quality]);
    }

    /**
     * Only -1 is guarded; any other index outside 0 to 5 throws ArrayIndexOutOfBoundsException.
     */
    public final String getName(int quality) {
        return (quality == -1 ? "?" : names[quality]);
    }

    public final String[] getNames() {
        return names;
    }

    public final float[] getScales() {
        return scales;
    }
}
