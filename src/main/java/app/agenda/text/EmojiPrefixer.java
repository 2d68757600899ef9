package app.agenda.text;

/**
 * Префикс-эмодзи: 🌙 для вечера, ☀ иначе; переводы строк заменяются пробелами. Pure logic.
 */
public abstract class EmojiPrefixer {

  public static String withTimeOfDayIcon(String timeOfDay, String rawText) {
    // Only the exact string "evening" gets the moon, and null gets the sun. The U+FE0F after ☀
    // requests emoji rendering.
    String emoji = "evening".equals(timeOfDay) ? "🌙 " : "☀\ufe0f ";
    String text = rawText == null ? "" : rawText.replace('\n', ' ').trim();
    return emoji + text;
  }
}
