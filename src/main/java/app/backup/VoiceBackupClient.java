/*
 * Stores, fetches and deletes a single binary backup at /webhook/backup on the voice backend,
 * sending the bytes as Base64 inside JSON. Each operation goes through sendAuthed, which reads the
 * base URL and tokens from preferences and sends a bearer request via request. On a 401 it calls
 * refreshToken once, which saves the new tokens, and then retries. get, put and delete catch
 * exceptions and report failure as null or false. HttpResult carries only the status code and the
 * response text.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import app.memory2.BlobMatcher;

public final class VoiceBackupClient implements BlobMatcher {

    /**
     * Application context, so the client does not keep an Activity alive.
     */
    public final Context appContext;

    public VoiceBackupClient(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public byte[] get() {
        try {
            HttpResult r = sendAuthed("GET", "/webhook/backup", null);
            if (r == null || r.statusCode < 200 || r.statusCode >= 300 || r.body == null) return null;
            JSONObject o = new JSONObject(r.body);
            if (!o.optBoolean("exists", false)) return null;
            String blobB64 = o.optString("blob", "");
            if (blobB64.isEmpty()) return null;
            return Base64.decode(blobB64, Base64.DEFAULT);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean put(byte[] data) {
        if (data == null || data.length == 0) return false;
        try {
            JSONObject o = new JSONObject();
            // NO_WRAP keeps the Base64 on one line inside the JSON string; DEFAULT decoding in get
            // accepts it.
            o.put("blob", Base64.encodeToString(data, Base64.NO_WRAP));
            HttpResult r = sendAuthed("POST", "/webhook/backup", o.toString());
            if (r == null || r.statusCode < 200 || r.statusCode >= 300 || r.body == null) return false;
            // A 2xx status alone is not success; the body must also carry ok true.
            return new JSONObject(r.body).optBoolean("ok", false);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean delete() {
        try {
            HttpResult r = sendAuthed("DELETE", "/webhook/backup", null);
            // Succeeds on any 2xx status, without reading the body.
            return r != null && r.statusCode >= 200 && r.statusCode < 300;
        } catch (Exception e) {
            return false;
        }
    }

    public final HttpResult sendAuthed(String method, String path, String body) throws IOException {
        SharedPreferences prefs = appContext.getSharedPreferences("veldetra_voice_ambient", Context.MODE_PRIVATE);
        String baseUrl = prefs.getString("voice_backend_url", "");
        String accessToken = prefs.getString("voice_access_token", "");
        String refreshToken = prefs.getString("voice_refresh_token", "");
        // Returns null rather than an HttpResult when the URL or the access token is not
        // configured, and callers treat that as failure.
        if (baseUrl.isEmpty() || accessToken.isEmpty()) return null;

        String url = baseUrl + path;
        HttpResult r = request(method, url, accessToken, body);
        // On 401 try once more with a refreshed access token.
        if (r.statusCode != 401 || refreshToken.isEmpty()) return r;

        String newToken = refreshToken(prefs, baseUrl, refreshToken);
        // If the refresh fails, the original 401 result is returned.
        if (newToken == null) return r;
        return request(method, url, newToken, body);
    }

    public static String refreshToken(SharedPreferences prefs, String baseUrl, String refreshToken) {
        try {
            // The refresh token goes in the Authorization header. The empty-string body still
            // makes request send a JSON content type and an empty payload.
            HttpResult r = request("POST", baseUrl + "/webhook/auth/refresh", refreshToken, "");
            if (r.statusCode < 200 || r.statusCode >= 300 || r.body == null) return null;
            JSONObject o = new JSONObject(r.body);
            String access = o.optString("access-token", "");
            String refresh = o.optString("refresh-token", "");
            if (access.isEmpty()) return null;
            prefs.edit()
                .putString("voice_access_token", access)
                .putString("voice_refresh_token", refresh.isEmpty() ? refreshToken : refresh)
                .apply();
            return access;
        } catch (Exception e) {
            return null;
        }
    }

    public static HttpResult request(String method, String url, String token, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(20000);
        conn.setRequestMethod(method);
        conn.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes("UTF-8"));
                os.flush();
            }
        }
        HttpResult result = new HttpResult();
        result.statusCode = conn.getResponseCode();
        // Non-2xx responses are read from the error stream, so their body is still available; the
        // body stays null when no stream exists.
        InputStream in = result.statusCode >= 200 && result.statusCode < 300
            ? conn.getInputStream()
            : conn.getErrorStream();
        if (in != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
            result.body = bos.toString("UTF-8");
            in.close();
        }
        conn.disconnect();
        return result;
    }

    public static final class HttpResult {
        public int statusCode;
        public String body;

        public HttpResult() {}
    }
}
