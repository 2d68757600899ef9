/*
 * Checks the ask sheet end to end with a prefilled question, and checks MarkdownFormatter's
 * conversion of markdown to styled spans. The first test builds the activity with the prefill
 * extra and polls the UI through UiWait until the backend's answer text appears. The second checks
 * the plain text and the span offsets of the formatted result.
 */
package app.torritor.ask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import app.calendar.MarkdownFormatter;
import app.torritor.trip.UiWait;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.BackendStandIn;
import standin.StandInAccount;

@RunWith(RobolectricTestRunner.class)
public class CleanAskSheetActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void thePrefilledQuestionIsAskedAndAnswered() throws Exception {
        BackendStandIn.start();
        try {
            StandInAccount.pointAppAt(ctx);
            StandInAccount.signIn(ctx, "79001112233");
            CleanAskSheetActivity sheet = Robolectric.buildActivity(CleanAskSheetActivity.class,
                    new Intent(ctx, CleanAskSheetActivity.class).putExtra("prefill", "Что завтра?")).setup().get();
            // The activity asks the prefilled question on its own at start; nothing is typed or
            // clicked before the wait.
            UiWait.until(() -> UiWait.find(sheet, "«Что завтра?» — в календаре пока нет событий") != null);
        } finally {
            BackendStandIn.stop();
        }
    }

    @Test
    public void markdownBecomesSpans() {
        // The \r\n and the trailing blank lines are dropped, the heading loses its hashes, the
        // list dash becomes a bullet and two spaces, and the bold and code markers are removed.
        Spanned s = (Spanned) MarkdownFormatter.INSTANCE.format("## План\r\n- **Встреча** в `10:00`\n\n");
        assertEquals("План\n•  Встреча в 10:00", s.toString());
        assertEquals(1, s.getSpans(0, 4, RelativeSizeSpan.class).length);
        // In the output, indexes 0 to 3 hold the heading, 5 the bullet, 8 to 14 the bold word (end
        // 15 is exclusive), and the code text starts at 18.
        StyleSpan bold = s.getSpans(8, 9, StyleSpan.class)[0];
        assertEquals(8, s.getSpanStart(bold));
        assertEquals(15, s.getSpanEnd(bold));
        TypefaceSpan code = s.getSpans(18, 19, TypefaceSpan.class)[0];
        assertNotNull(code);
        assertEquals(18, s.getSpanStart(code));
    }
}
