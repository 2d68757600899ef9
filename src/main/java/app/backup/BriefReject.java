package app.backup;

import app.agenda.text.TextSimilarity;
import app.memory2.Database;
import app.memory2.SuppressionTable;

/** A morning text whose motif the person already rejected: similar to a sample in the suppression table. */
public final class BriefReject {

    private BriefReject() {}

    public static boolean isRejected(Database db, String text) {
        SuppressionTable.createSuppressionTable(db);
        try (Database.RowCursor c = db.query("SELECT sample FROM suppression")) {
            while (c.next()) {
                if (TextSimilarity.isSimilar(text, c.getString("sample"))) return true;
            }
        }
        return false;
    }
}
