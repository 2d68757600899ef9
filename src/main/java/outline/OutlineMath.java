package outline;

/** Room kept clear of a rounded corner: the shadow size, plus the corner's cut when asked. */
public final class OutlineMath {
    private static final double CORNER_CUT = 1 - Math.cos(Math.toRadians(45));

    public static float getHorizontalInset(float shadow, float radius, boolean forCorners) {
        return forCorners ? (float) (shadow + CORNER_CUT * radius) : shadow;
    }

    /** Vertical room is one and a half shadows, as light falls from above. */
    public static float getVerticalInset(float shadow, float radius, boolean forCorners) {
        return forCorners ? (float) (shadow * 1.5f + CORNER_CUT * radius) : shadow * 1.5f;
    }
}
