package app.torritor.onboarding;

import android.content.Context;

import app.torritor.api.BackendApi;
import app.webhook.WebhookRequests;

public abstract class CalendarConnectionCheck {

    public enum ConnectionResult {
        CONNECTED, AMBIGUOUS, ERROR
    }

    /**
     * Calls the connect webhook and maps the returned status:
     *   "connected" -> CONNECTED
     *   "ambiguous" -> AMBIGUOUS
     *   anything else -> ERROR
     *
     * Any failure (no response, unsuccessful response or exception)
     * results in ConnectionResult.ERROR.
     */
    public static ConnectionResult checkConnection(Context context) {
        // The whole call sits in the try, so any Exception maps to ERROR; an Error still
        // propagates.
        try {
            BackendApi.ApiResponse resp = BackendApi.sendBlockingTo(
                context,
                "/webhook/ecosystem/talerid/connect",
                WebhookRequests.emptyJson());

            if (resp == null || !resp.isSuccess()) {
                return ConnectionResult.ERROR;
            }
            String status = WebhookRequests.extractStatus(resp.getBody());
            // The match is exact and case-sensitive, and a null status falls through to ERROR.
            if ("connected".equals(status)) {
                return ConnectionResult.CONNECTED;
            }
            if ("ambiguous".equals(status)) {
                return ConnectionResult.AMBIGUOUS;
            }
            return ConnectionResult.ERROR;
        } catch (Exception e) {
            return ConnectionResult.ERROR;
        }
    }
}
