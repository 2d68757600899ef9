/*
 * Keeps the last panel payloads and a signed-out flag in one private preferences file. loadState
 * rebuilds a PanelState from the stored content and trip payloads together with the current login
 * state.
 */
package app.webhook;

import android.content.Context;
import android.content.SharedPreferences;
import app.torritor.api.AccountState;

/** SharedPreferences cache of the panel payloads and the signed-out flag. */
public final class PanelCache {
  public static final PanelCache INSTANCE = new PanelCache();

  /**
   * Going through the application context means every caller reaches the same file, whatever
   * context it passes.
   */
  public SharedPreferences prefs(Context context) {
    return context.getApplicationContext()
        .getSharedPreferences("veldetra_panel_cache", Context.MODE_PRIVATE);
  }

  public PanelState loadState(Context context) {
    SharedPreferences prefs = prefs(context);
    String content = prefs.getString("content", "");
    String trip = prefs.getString("trip", "");
    return PanelState.fromPayloads(
        content == null ? "" : content,
        trip == null ? "" : trip,
        AccountState.isLoggedIn(context));
  }

  /**
   * A null argument leaves that stored payload unchanged. The notes payload is stored, but
   * loadState does not read it.
   */
  public void saveContent(Context context, String contentJson, String tripJson, String notesJson) {
    SharedPreferences.Editor editor = prefs(context).edit();
    if (contentJson != null) editor.putString("content", contentJson);
    if (tripJson != null) editor.putString("trip", tripJson);
    if (notesJson != null) editor.putString("notes", notesJson);
    editor.apply();
  }

  public boolean isSignedOut(Context context) {
    return prefs(context).getBoolean("signed_out", false);
  }

  public void setSignedOut(Context context, boolean signedOut) {
    prefs(context).edit().putBoolean("signed_out", signedOut).apply();
  }
}
