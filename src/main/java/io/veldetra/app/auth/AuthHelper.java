/*
 * Static helpers for a phone-and-SMS sign-in. They clean the typed phone number, build the path or
 * JSON body for the send-code and check-code calls, and map each response's HTTP status and body
 * to an enum or a token pair. Nothing is kept between calls, so the helpers can run in any order.
 * The caller does the network work and passes the status codes and bodies back in. A successful
 * check is read through parseSessionTokens, not parseCheckCodeResult.
 */
package io.veldetra.app.auth;

import org.json.JSONObject;

/** Paths, bodies and result parsing of the phone sign-in that {@link LoginActivity} runs. */
public final class AuthHelper {

    public enum SendCodeResult { SENT, INVALID_PHONE, RATE_LIMITED, BLOCKED, FAILED }

    /**
     * There is no success value here. A passed check shows up as parseSessionTokens returning
     * non-null, and this enum only sorts the failures.
     */
    public enum CheckCodeResult { WRONG_CODE, TOO_MANY_ATTEMPTS, FAILED }

    public enum ReferralResult { ACCEPTED, UNKNOWN_CODE, NOT_APPLICABLE, FAILED }

    public static final class SessionTokens {
        public final String accessToken;
        public final String refreshToken;

        public SessionTokens(String accessToken, String refreshToken) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
        }
    }

    private AuthHelper() {}

    /** Digits only, without '+' (a national 8 becomes 7); null unless 11 to 15 digits. */
    public static String normalizePhone(String input) {
        if (input == null) return null;
        // Everything but digits is dropped, so '+7 (912) 345-67-89' becomes 79123456789.
        String digits = input.replaceAll("[^0-9]", "");
        // Example: 89123456789 has its leading 8 replaced and becomes 79123456789. After this,
        // anything under 11 or over 15 digits gives null.
        if (digits.length() == 11 && digits.startsWith("8")) digits = "7" + digits.substring(1);
        return digits.length() >= 11 && digits.length() <= 15 ? digits : null;
    }

    /** GET path that asks the backend to send an SMS code. */
    public static String buildSmsPath(String phone, boolean resend, String lang) {
        // The resend flag is added only when true, so a first send carries just phone and lang.
        return "/webhook/auth/sms-code?phone=" + phone + "&lang=" + lang + (resend ? "&resend=1" : "");
    }

    public static String checkCodePath() {
        return "/webhook/auth/check-code";
    }

    public static String buildCheckCodeBody(String phone, String code) {
        try {
            return new JSONObject().put("phone", phone).put("code", code).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    public static SendCodeResult parseSendCodeResult(int code, String body) {
        // Any 2xx counts as sent. The other statuses must match exactly, and anything else, 5xx
        // included, is FAILED.
        if (code >= 200 && code <= 299) return SendCodeResult.SENT;
        if (code == 400) return SendCodeResult.INVALID_PHONE;
        if (code == 429) return SendCodeResult.RATE_LIMITED;
        if (code == 403) return SendCodeResult.BLOCKED;
        return SendCodeResult.FAILED;
    }

    /** Seconds to wait from {@code {"retryAfter":N}}, 0 when not given. */
    public static int parseRetryAfter(String body) {
        try {
            // A missing key or a non-numeric value gives 0 through optInt. A negative value such
            // as -5 is clamped to 0, and a body that is not JSON lands in the catch, also giving
            // 0.
            return Math.max(0, new JSONObject(body).optInt("retryAfter", 0));
        } catch (Exception e) {
            return 0;
        }
    }

    /** Tokens of a successful code check ({@code access-token}, {@code refresh-token}), else null. */
    public static SessionTokens parseSessionTokens(int code, String body) {
        // Non-2xx responses are turned away before parsing, so an error body that happens to hold
        // token fields still gives null.
        if (code < 200 || code > 299) return null;
        try {
            JSONObject o = new JSONObject(body);
            String access = o.optString("access-token", "");
            String refresh = o.optString("refresh-token", "");
            // Both tokens are required: if either field is blank or missing, the whole result is
            // null.
            if (access.trim().isEmpty() || refresh.trim().isEmpty()) return null;
            return new SessionTokens(access, refresh);
        } catch (Exception e) {
            return null;
        }
    }

    public static CheckCodeResult parseCheckCodeResult(int code, String body) {
        // A 2xx also falls through to FAILED here, because success is read by parseSessionTokens.
        if (code == 401) return CheckCodeResult.WRONG_CODE;
        if (code == 429) return CheckCodeResult.TOO_MANY_ATTEMPTS;
        return CheckCodeResult.FAILED;
    }

    /** The invite slug, trimmed; null when blank. */
    public static String normalizeInviteSlug(String input) {
        if (input == null || input.trim().isEmpty()) return null;
        return input.trim();
    }

    /** {@code code} is -1 when no response arrived. */
    public static ReferralResult parseReferralResult(int code, String body) {
        // The -1 no-response code and every status not listed here end up as FAILED.
        if (code >= 200 && code <= 299) return ReferralResult.ACCEPTED;
        if (code == 404) return ReferralResult.UNKNOWN_CODE;
        if (code == 409) return ReferralResult.NOT_APPLICABLE;
        return ReferralResult.FAILED;
    }
}
