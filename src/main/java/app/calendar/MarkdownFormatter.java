/*
 * Converts a small subset of markdown into a styled CharSequence. format splits the text into
 * lines and strips heading and bullet markers, then passes each line body to appendFormatted. That
 * method removes inline bold and code markers, records where each styled run lands, appends the
 * plain text and applies the spans. Heading lines also get whole-line bold and size spans.
 */
package app.calendar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.Triple;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Formats simple markdown text into spans.
 */
public final class MarkdownFormatter {
/**
   * Bold marker.
   */
@NonNull
public static final Regex BOLD_PATTERN = new Regex("\\*\\*(.+?)\\*\\*|__(.+?)__");

/**
   * Inline code marker.
   */
@NonNull
public static final Regex CODE_PATTERN = new Regex("`([^`]+)`");

public static final int maxDepth = 8;
public static final app.calendar.MarkdownFormatter INSTANCE = new app.calendar.MarkdownFormatter();

/**
   * Appends markdown text with simple span application.
   * 
   * @param builder target
   * @param text    source
   */
public void appendFormatted(android.text.SpannableStringBuilder builder, String text) {
final java.util.ArrayList<Triple<Integer, Integer, Object>> spans = new java.util.ArrayList();

// Span offsets are collected relative to clean and shifted by this start, because builder already
// holds earlier lines.
final int start = builder.length();

final StringBuilder clean = new StringBuilder();
int index = 0;
while (index < text.length()) {
// Example: 'a **b** `c`' yields 'a b c' with bold over [2,3) and monospace over [4,5). An unclosed
// backtick fails both patterns and is copied literally.
final MatchResult code = (text.charAt(index) == 96) ? app.calendar.MarkdownFormatter.CODE_PATTERN.matchAt(text, index) : null;
if (code != null) {
final int codeStart = clean.length();
clean.append(code.getGroupValues().get(1));
spans.add(new Triple<>(Integer.valueOf(codeStart), Integer.valueOf(clean.length()), new android.text.style.TypefaceSpan("monospace")));
index = code.getRange().getLast() + 1;
}
else {
final MatchResult bold = app.calendar.MarkdownFormatter.BOLD_PATTERN.matchAt(text, index);
if (bold == null) {
  clean.append(text.charAt(index));
  ++index;
  continue;
}
// Group 1 is empty only when the __ alternative matched. The inner text is appended as is, so
// markers nested in it stay literal.
final String value = (bold.getGroupValues().get(1).length() != 0) ? bold.getGroupValues().get(1) : bold.getGroupValues().get(2);
final int boldStart = clean.length();
clean.append(value);
spans.add(new Triple<>(Integer.valueOf(boldStart), Integer.valueOf(clean.length()), new android.text.style.StyleSpan(android.graphics.Typeface.BOLD)));
index = bold.getRange().getLast() + 1;
}
}

builder.append(clean.toString());

for (final Triple<Integer, Integer, Object> range : spans) {
final int s = (range.getFirst() + start);
final int e = (range.getSecond() + start);
// Text later inserted at either edge is not styled.
builder.setSpan(range.getThird(), s, e, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
}
}

/**
   * Converts simple markdown into a spannable. Supports headings, bullet lines
   * and inline bold/code.
   * 
   * @param markdown source
   * @return spannable
   */
@NonNull
public CharSequence format(@Nullable String markdown) {
final String source = (markdown == null) ? "" : markdown;
final android.text.SpannableStringBuilder builder = new android.text.SpannableStringBuilder();
final java.util.List<String> lines = StringsKt.split(StringsKt.replace(source, "\r\n", "\n", false), new String[]{"\n"}, false, 0);

int index = 0;
for (final String line : lines) {
// Only one to four # followed by whitespace count, so '##### x' stays plain text.
final MatchResult heading = new Regex("^\\s*(#{1,4})\\s+(.*)$").find(line, 0);
final int depth = (heading != null) ? heading.getGroupValues().get(1).length() : 0;
// This runs before inline parsing, so '* item' becomes a bullet, not emphasis.
final String body = (heading != null) ? heading.getGroupValues().get(2) : (new Regex("^\\s*[-*•]\\s+").replace(line, "•  "));

final int start = builder.length();
appendFormatted(builder, body);
final int end = builder.length();
if (1 <= depth && depth < 5 && end > start) {
  builder.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

// Levels 1 and 2 scale to 1.18, levels 3 and 4 to 1.06.
final float size = (depth <= 2) ? 1.18F : 1.06F;
builder.setSpan(new android.text.style.RelativeSizeSpan(size), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
}
if (index < (lines.size() - 1)) {
  builder.append("\n");
}
++index;
}

// Example: 'a\n\n' splits into 'a', '', '', builds 'a\n\n' and is trimmed to 'a'.
return trimTrailingNewlines(builder);
}

/**
   * Removes trailing newlines.
   * 
   * @param builder text
   * @return trimmed text
   */
public CharSequence trimTrailingNewlines(android.text.SpannableStringBuilder builder) {
int end = builder.length();
while (end > 0 && builder.charAt(end - 1) == 10) {
  --end;
}
if (end == builder.length()) {
  return builder;
}
return builder.subSequence(0, end);
}
}
