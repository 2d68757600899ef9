/*
 * Runs NoteRepository and CalendarRepository against a local HTTP backend started by
 * BackendStandIn. StandInAccount first stores the backend's URL and then signs a phone in through
 * the SMS-code flow. The order matters: the backend must be up before the URL is saved and the
 * sign-in made. Sessions are revoked last, so that the final call meets the signed-out error.
 */
package notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.calendar.CalendarRepository;
import app.calendar.CatalogEntry;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.BackendStandIn;
import standin.StandInAccount;

@RunWith(RobolectricTestRunner.class)
public class NoteRepositoryTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void notesAndAgentsComeFromTheBackend() throws Exception {
        BackendStandIn.start();
        try {
            StandInAccount.pointAppAt(ctx);
            // signIn normalises the number, asks for an SMS code, reads it back with lastSmsCode
            // and saves the returned tokens with the URL.
            StandInAccount.signIn(ctx, "79001112233");

            // Whitespace-only text comes back as a result carrying an error, not as an exception.
            assertEquals("Пустая заметка", NoteRepository.INSTANCE.createNote(ctx, "  ").getError());
            CreateNoteResult created = NoteRepository.INSTANCE.createNote(ctx, "купить хлеб. и молоко");
            assertTrue(created.getOk());
            // Here the title is the text before the first full stop.
            assertEquals("купить хлеб", created.getTitle());
            List<Note> notes = NoteRepository.INSTANCE.fetchNotes(ctx);
            assertEquals(1, notes.size());
            // improveNote also saves its text, so the next fetchNotes returns it as the note's
            // content.
            ImproveNoteResult improved = NoteRepository.INSTANCE.improveNote(ctx, notes.get(0).getId(), notes.get(0).getContent());
            assertEquals("Купить хлеб. И молоко.", improved.getText());
            assertEquals("Купить хлеб. И молоко.", NoteRepository.INSTANCE.fetchNotes(ctx).get(0).getContent());

            List<CatalogEntry> agents = CalendarRepository.INSTANCE.listAgents(ctx);
            assertEquals("Роман", agents.get(0).getName());
            assertEquals("12", agents.get(0).getId());
            assertNotNull(CalendarRepository.INSTANCE.loadBitmap(ctx, agents.get(0).getId()));

            // Once sessions are dropped, createNote reports the sign-in hint string as its error.
            BackendStandIn.revokeSessions();
            assertEquals(ctx.getString(com.android.launcher3.R.string.account_sign_in_hint),
                    NoteRepository.INSTANCE.createNote(ctx, "ещё").getError());
        } finally {
            // Stops the backend even when an assertion has failed.
            BackendStandIn.stop();
        }
    }
}
