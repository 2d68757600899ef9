/*
 * Turns a deep-link string into an Android Intent and starts it. intentFor asks DeepLinkParser for
 * a LinkTarget and builds one intent per target. launch passes that intent to the context and
 * reports whether starting it succeeded. INSTANCE is the shared instance and holds no state.
 */
package deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.torritor.ask.CleanAskSheetActivity;
import app.torritor.ask.FirstContactActivity;
import app.torritor.voicecall.VoiceCallActivity;

import control.ExhaustiveSwitchGuard;

public final class DeepLinkRouter {
    public static final DeepLinkRouter INSTANCE = new DeepLinkRouter();

    /**
     * Maps a URL to an Intent. Null or non-"veldetra:" URLs resolve to PANEL, which opens this
     * package's home activity.
     */
    public final Intent intentFor(Context context, String url) {
        // Forces a NullPointerException for a null context before any work is done.
        context.getClass();
        DeepLinkParser.LinkTarget target = DeepLinkParser.resolveTarget(url);
        Intent intent;
        if (target == null) {
            ExhaustiveSwitchGuard.noBranchMatched();
            return null;
        }

        switch (target) {
            case PANEL:
                intent = new Intent("android.intent.action.MAIN")
                        .addCategory("android.intent.category.HOME")
                        .setPackage(context.getPackageName());
                break;
            case ASK:
                // The say text is read again here, and the null check keeps the "prefill" extra
                // non-null.
                String say = DeepLinkParser.getSayText(url);
                intent = new Intent(context, CleanAskSheetActivity.class)
                        .putExtra("prefill", say != null ? say : "");
                break;
            case VOICE:
                intent = new Intent(context, VoiceCallActivity.class)
                        .setAction("android.intent.action.VIEW")
                        .setData(Uri.parse("veldetra://call"));
                break;
            case FIRST_CONTACT:
                intent = new Intent(context, FirstContactActivity.class);
                break;
            default:
                ExhaustiveSwitchGuard.noBranchMatched();
                return null;
        }

        // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, such as an
        // application context.
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public final boolean launch(Context context, String url) {
        context.getClass();
        try {
            context.startActivity(intentFor(context, url));
            return true;
        } catch (Throwable throwable) {
            // Any failure, including no matching activity, is reported as false rather than
            // thrown.
            return false;
        }
    }
}
