package deeplink;

/** How IconTint colours an icon: per layer id, or the whole image with one filter. */
public enum TintMode {
    THEME_BY_LAYER_ID,
    WHOLE_IMAGE
}
