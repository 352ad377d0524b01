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
    public static float min(float a, float b) {
        return Math.min(a, b);
    }

    public static float max(float a, float b) {
        return Math.max(a, b);
    }

    public static boolean isSameFloat(float a, float b) {
        return Float.compare(a, b) == 0 || a == b;
    }

    public static boolean isEqual(float a, float b) {
        return isSameFloat(a, b);
    }

    /**
     * Equal within a millionth of the larger magnitude (or of 1 near zero).
     */
    public static boolean approxEqual(float a, float b) {
        return Math.abs(a - b) <= 1e-6f * Math.max(1f, Math.max(Math.abs(a), Math.abs(b)));
    }
}
