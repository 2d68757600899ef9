// Stand-in for the web search engines' suggestion endpoints (outside servers): a loopback HTTP
// server that answers any path with the OpenSearch suggestion format ["q", ["s1", ...]], listing
// the phrases it was given that start with the query. The app reaches it through
// Suggestions.endpointOverride.
package standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WebSuggestStandIn {
    private final List<String> phrases = new CopyOnWriteArrayList<>();
    /** Paths with query strings, as requested. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public WebSuggestStandIn(List<String> phrases) {
        this.phrases.addAll(phrases);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String raw = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestURI().getRawPath() + (raw == null ? "" : "?" + raw));
            String q = "";
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.startsWith("q=")) {
                        q = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
                    }
                }
            }
            JSONArray found = new JSONArray();
            for (String p : phrases) {
                if (!q.isEmpty() && p.toLowerCase(Locale.ROOT).startsWith(q.toLowerCase(Locale.ROOT))) {
                    found.put(p);
                }
            }
            byte[] body = new JSONArray().put(q).put(found).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/x-suggestions+json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }
}
