/*
 * Posts chat-completion requests as JSON to a fixed endpoint and returns the reply's content
 * string, or null on any failure. queryModel and queryModelWithSchema each build the body by
 * string concatenation, escaping both prompts with JsonUtil.quote and turning thinking off via
 * chat_template_kwargs. The schema variant also asks for strict JSON-schema output. Both post with
 * the same timeouts, read the body with readAll and pull out the content value with
 * JsonUtil.getValue. createDefault targets a local server.
 */
package app.memory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpChatClient extends ClaimAnalyzer {
    public final String endpoint;
    public final int timeoutMillis;

    public HttpChatClient(String endpoint, int timeoutMillis) {
        this.endpoint = endpoint;
        this.timeoutMillis = timeoutMillis;
    }

    public static HttpChatClient createDefault() {
        // 180_000 ms serves as both the connect and the read timeout, three minutes each.
        return new HttpChatClient("http://127.0.0.1:8080/v1/chat/completions", 180_000);
    }

    public static String readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = stream.read(buffer)) > 0) out.write(buffer, 0, read);
        // Decoding once after all bytes are gathered keeps UTF-8 characters that straddle two
        // 8192-byte reads intact.
        return new String(out.toByteArray(), "UTF-8");
    }

    @Override
    public String queryModel(String systemPrompt, String userPrompt,
                             double temperature, int maxTokens) {
        // temperature and maxTokens are appended in Java's default number form, e.g. 0.2 and 256.
        String requestJson =
                "{\"messages\":[{\"role\":\"system\",\"content\":" + JsonUtil.quote(systemPrompt) +
                        "},{\"role\":\"user\",\"content\":" + JsonUtil.quote(userPrompt) +
                        "}],\"temperature\":" + temperature +
                        ",\"max_tokens\":" + maxTokens +
                        ",\"chat_template_kwargs\":{\"enable_thinking\":false}}";

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setDoOutput(true);

            try (OutputStream out = connection.getOutputStream()) {
                out.write(requestJson.getBytes("UTF-8"));
            }

            // Any status but 200, other 2xx codes included, gives null without reading the body.
            if (connection.getResponseCode() != 200) return null;

            String response;
            try (InputStream in = connection.getInputStream()) {
                response = readAll(in);
            }

            // A missing or blank content value gives null; otherwise the value is returned
            // trimmed.
            String content = JsonUtil.getValue(response, "content");
            if (content == null || content.trim().isEmpty()) return null;
            return content.trim();
        } catch (Exception e) {
            // Every exception, timeouts and bad URLs included, becomes null, so callers must treat
            // null as failure.
            return null;
        } finally {
            // Runs on every path, early returns included, so the connection is always released.
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    public String queryModelWithSchema(String systemPrompt, String userPrompt, String jsonSchema,
                                       double temperature, int maxTokens) {
        // The schema string is spliced in unescaped, so it must already be a valid JSON object.
        // The name "r" and strict true are fixed.
        String requestJson =
                "{\"messages\":[{\"role\":\"system\",\"content\":" + JsonUtil.quote(systemPrompt) +
                        "},{\"role\":\"user\",\"content\":" + JsonUtil.quote(userPrompt) +
                        "}],\"temperature\":" + temperature +
                        ",\"max_tokens\":" + maxTokens +
                        ",\"response_format\":{\"type\":\"json_schema\",\"json_schema\":{\"name\":\"r\",\"strict\":true,\"schema\":" + jsonSchema + "}}" +
                        ",\"chat_template_kwargs\":{\"enable_thinking\":false}}";

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setDoOutput(true);

            try (OutputStream out = connection.getOutputStream()) {
                out.write(requestJson.getBytes("UTF-8"));
            }
            if (connection.getResponseCode() != 200) return null;

            String response;
            try (InputStream in = connection.getInputStream()) {
                response = readAll(in);
            }
            // Unlike queryModel, the content is returned untrimmed and may be empty.
            return JsonUtil.getValue(response, "content");
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
