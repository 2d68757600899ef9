/*
 * Exercises DeepLinkRouter.launch on a table of URLs and checks which screen each one starts. It
 * then checks that a VIEW link aimed at the package resolves through the manifest to an activity
 * that forwards to the ask sheet with the decoded text. launched asserts that launch reported
 * success and reads back the intent recorded on the application. target names that intent's
 * explicit class, or "home" plus the package when the intent only carries the HOME category.
 */
package deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import app.torritor.ask.CleanAskSheetActivity;
import app.torritor.ask.FirstContactActivity;
import app.torritor.voicecall.VoiceCallActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkRouterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent launched(String url) {
        assertTrue(url, DeepLinkRouter.INSTANCE.launch(app, url));
        return shadowOf(app).getNextStartedActivity();
    }

    private String target(String url) {
        Intent i = launched(url);
        // Any other component-less intent is reported by its toString, so an unexpected target
        // shows up in the failure message.
        return i.getComponent() != null ? i.getComponent().getClassName()
                : i.hasCategory(Intent.CATEGORY_HOME) ? "home " + i.getPackage() : i.toString();
    }

    @Test
    public void eachUrlReachesItsTarget() {
        String home = "home " + app.getPackageName();
        assertEquals(VoiceCallActivity.class.getName(), target("veldetra://call"));
        // Upper-case scheme, a mixed-case host and a trailing slash still reach the same screen.
        assertEquals(FirstContactActivity.class.getName(), target("VELDETRA://First-Contact/"));
        assertEquals(VoiceCallActivity.class.getName(), target("veldetra://chat?voice=1&assistant=roman"));
        assertEquals(home, target("veldetra://chat?resume=1"));
        // A plus becomes a space (as the prefill check below shows), so this say value is blank
        // and the link goes home like one with no text.
        assertEquals(home, target("veldetra://chat?say=+&voice=0"));
        // A link with another scheme goes home even when it carries a say parameter.
        assertEquals(home, target("https://example.org/?say=hi"));
        assertEquals(home, target("veldetra"));
        Intent ask = launched("veldetra://chat?say=%D0%BF%D1%80%D0%B8%D0%B2%D0%B5%D1%82+there&voice=1");
        assertEquals(CleanAskSheetActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals("привет there", ask.getStringExtra("prefill"));
    }

    @Test
    public void aLinkFromOutsideOpensItsScreenThroughTheManifest() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("veldetra://chat?say=%D0%BF%D1%80%D0%B8%D0%B2%D0%B5%D1%82"))
                .setPackage(app.getPackageName());
        // resolveActivity matches against the manifest's intent filters, so a null result means no
        // activity declares this link.
        ResolveInfo ri = app.getPackageManager().resolveActivity(view, 0);
        assertNotNull("no activity opens veldetra://chat", ri);
        // The resolved activity is set up with the same intent so it routes the link itself; the
        // ask-sheet intent it starts is then read from the application shadow.
        Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class),
                view.setClassName(app, ri.activityInfo.name)).setup();
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(CleanAskSheetActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals("привет", ask.getStringExtra("prefill"));
    }
}
