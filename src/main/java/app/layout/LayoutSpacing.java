/*
 * Exposes one fixed spacing, Units.dp(30), computed once when the class loads.
 */
package app.layout;

import units.Units;

public final class LayoutSpacing {

    public final static LayoutSpacing instance = new LayoutSpacing();

    public final static float spacing = Units.dp(30);

    public final float getSpacing() {
        // Reads the static field, so every instance returns the same value.
        return spacing;
    }

}
