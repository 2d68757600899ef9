/*
 * Drives the interview screen against a store seeded with one pending person and one known person,
 * then answers or skips the cards that appear. Naming the pending person must write the name into
 * that person's row and node and remove the card. Skipping the attitude question about the known
 * person must record when it was asked and keep its key out of the pending questions. Waiting and
 * text collection come from the static helpers in NightlyActivityTest, and card locates a card by
 * the start of its label.
 */
package io.veldetra.app;

import static io.veldetra.app.NightlyActivityTest.await;
import static io.veldetra.app.NightlyActivityTest.text;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.memory2.Database;
import app.memory2.NodeStore;
import app.memory2.PersonDao;
import app.memory2.RawItemDao;
import app.memory2.SchemaMigrator;
import app.memory2.SqliteDatabase;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterviewActivityTest {

    @Test public void pendingPersonAnswerLandsInStoreAndSkippedQuestionIsNotAskedAgain() throws Exception {
        long now = System.currentTimeMillis();
        long mama;
        // The seed connection closes at the end of this block, before the activity is built, so
        // the screen opens the store through its own connection.
        try (Database db = SqliteDatabase.open(RuntimeEnvironment.getApplication())) {
            SchemaMigrator.migrate(db);
            long raw = RawItemDao.insertRawItem(db, "chat", null, "t1", now, "сестра звонила", 1, 1, 1, 0, false);
            // The quote passed here is the text the screen later shows as «сестра звонила», and
            // "ждёт ребёнка" is expected to survive as the person's status once a name is given.
            PersonDao.addPendingIfAbsent(db, "сестра", raw, "ждёт ребёнка", null, "сестра звонила", now);
            mama = NodeStore.insert(db, NodeStore.newBuilder("entity", "мама").build(), now);
            PersonDao.upsertPerson(db, mama, "мама", null, now);
        }
        InterviewActivity a = Robolectric.buildActivity(InterviewActivity.class).setup().get();
        ViewGroup root = a.findViewById(android.R.id.content);
        await(() -> text(root).contains("Ты говорил: «сестра звонила»"));

        // Inside a card, child 1 is the name field and child 2 is a row of buttons; the first
        // button in that row answers the question.
        LinearLayout pending = card(root, "Ты говорил");
        ((EditText) pending.getChildAt(1)).setText("Аня");
        ((ViewGroup) pending.getChildAt(2)).getChildAt(0).performClick();
        try (Database db = SqliteDatabase.open(RuntimeEnvironment.getApplication())) {
            // Both the store and the screen must catch up: the pending list empties and the card's
            // label is gone.
            await(() -> PersonDao.listPending(db).isEmpty() && !text(root).contains("Ты говорил"));
            PersonDao.PersonRecord sister = PersonDao.findPersonsByRole(db, "сестра").get(0);
            assertEquals("Аня", sister.name);
            assertEquals("ждёт ребёнка", sister.status);
            // Once named, the person's node content is written as role, dash, name, so "сестра"
            // plus "Аня" gives "сестра — Аня".
            assertEquals("сестра — Аня", NodeStore.findById(db, sister.id).content);
        }

        await(() -> card(root, "Ты рассказывал про маму") != null);
        LinearLayout attitude = card(root, "Ты рассказывал про маму");
        ((ViewGroup) attitude.getChildAt(2)).getChildAt(1).performClick();
        // The card leaves the view right on the click, while the store write is only awaited
        // below.
        assertFalse(text(root).contains("Ты рассказывал про маму"));
        try (Database db = SqliteDatabase.open(RuntimeEnvironment.getApplication())) {
            // A positive askedAt means the skip was stored as an ask time for this person and
            // topic.
            await(() -> PersonDao.askedAt(db, mama, "attitude") > 0);
            // Pending question keys take the form "person.<id>.attitude", so the skipped question
            // must not come back under that key.
            for (Object q : (List<?>) InterviewManager.pendingQuestions(db))
                assertNotEquals("person." + mama + ".attitude", ((InterviewManager.Question) q).key);
        }
    }

    /**
     * Depth-first search for the first label whose text starts with prefix; that label's parent is
     * returned as the card, or null when nothing matches. EditText extends TextView, so it is
     * excluded to keep typed text from counting as a label. The cast fails if the label's parent
     * is not a LinearLayout.
     */
    private static LinearLayout card(View v, String prefix) {
        if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().startsWith(prefix))
            return (LinearLayout) v.getParent();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                LinearLayout c = card(((ViewGroup) v).getChildAt(i), prefix);
                if (c != null) return c;
            }
        return null;
    }
}
