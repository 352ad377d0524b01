package rs.lib.mp.pixi;

public final class FloatMath {
    public static final FloatMath INSTANCE = new FloatMath();

    private FloatMath() {
    }

    public final float max4(float a, float b, float c, float d) {
        // NaN in any argument makes the result NaN, following Math.max and Math.min.
        return Math.max(Math.max(a, b), Math.max(c, d));
    }

    public final float min4(float a, float b, float c, float d) {
        return Math.min(Math.min(a, b), Math.min(c, d));
    }

    /**
     * True for equal values, and for two NaNs.
     */
    public static boolean isSameFloat(float a, float b) {
        return Float.compare(a, b) == 0 || a == b;
    }

    public static boolean isEqual(float a, float b) {
        return isSameFloat(a, b);
    }
}
