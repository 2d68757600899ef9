package app.ids;

/**
 * Raw dimension resource id values.
 */
public abstract class SpacingIds {
/**
 * Not final, so every read sees the latest assigned value.
 */
public static int smallSpacingId = 2131165539;

public static int mediumSpacingId = 2131165541;

public static int largeSpacingId = 2131165542;
}
