package app.torritor.api

import android.content.Context
import app.torritor.api.ResponseOutcomes.Outcome
import app.voice.VoicePrefs
import app.webhook.PanelCache
import com.android.launcher3.R

/**
 * The one signed-in state: tokens stored (VoicePrefs) and no call since answered NO_SESSION
 * (PanelCache's signed-out flag). The sign-in text is one string under several names.
 */
object AccountState {

    @JvmStatic
    fun isSignedIn(context: Context): Boolean =
        VoicePrefs.INSTANCE.isSignedIn(context) && !PanelCache.INSTANCE.isSignedOut(context)

    @JvmStatic
    fun isLoggedIn(context: Context): Boolean = isSignedIn(context)

    @JvmStatic
    fun isAccountActive(context: Context): Boolean = isSignedIn(context)

    @JvmStatic
    fun message(context: Context): String = context.getString(R.string.account_sign_in_hint)

    @JvmStatic
    fun noSessionMessage(context: Context): String = message(context)

    @JvmStatic
    fun sessionMessage(context: Context): String = message(context)

    @JvmStatic
    fun signInHint(context: Context): String = message(context)

    /** NO_SESSION marks the account signed out, OK signed in again; TRANSPORT changes nothing. */
    @JvmStatic
    fun recordOutcome(context: Context, outcome: Outcome) {
        if (outcome == Outcome.TRANSPORT) return
        val signedOut = outcome == Outcome.NO_SESSION
        if (PanelCache.INSTANCE.isSignedOut(context) != signedOut) {
            PanelCache.INSTANCE.setSignedOut(context, signedOut)
        }
    }
}
