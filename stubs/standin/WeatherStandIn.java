/*
 * Stand-in for the outside weather servers that WeatherFetcher calls (Open-Meteo's current
 * forecast and BigDataCloud's reverse geocoding). A loopback HTTP server on a free port; the
 * "glance.weather.url" setting (a system property) points WeatherFetcher's fixed hosts at url().
 * It answers for the known place nearest to the asked coordinates; places are added with put().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the forecast and reverse-geocode paths on loopback from places added with put(). Unlike
 * the public services, which answer for any coordinates, each reply comes from the nearest added
 * place by squared degree difference, however far away. With no places, or a missing latitude or
 * longitude (NaN distances never win), it answers 404 with no body. Replies hold only temperature
 * and weather code, or city and locality.
 */
public final class WeatherStandIn {
    private static final class Place {
        final String name; final double lat, lon, temperature; final int weatherCode;
        Place(String name, double lat, double lon, double temperature, int weatherCode) {
            this.name = name; this.lat = lat; this.lon = lon;
            this.temperature = temperature; this.weatherCode = weatherCode;
        }
    }

    private static final List<Place> places = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    private WeatherStandIn() {}

    /** Starts the server (once) and points the weather setting at it. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/forecast", ex -> answer(ex, WeatherStandIn::forecast));
        server.createContext("/data/reverse-geocode-client", ex -> answer(ex, WeatherStandIn::geocode));
        server.start();
        System.setProperty("glance.weather.url", url());
    }

    public static synchronized String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
        places.clear();
        System.clearProperty("glance.weather.url");
    }

    /** Current conditions at a place: temperature in °C and a WMO weather code. */
    public static void put(String name, double lat, double lon, double temperature, int weatherCode) {
        places.add(new Place(name, lat, lon, temperature, weatherCode));
    }

    private interface Handler { JSONObject handle(Place nearest) throws JSONException; }

    private static JSONObject forecast(Place p) throws JSONException {
        return new JSONObject().put("current",
                new JSONObject().put("temperature_2m", p.temperature).put("weather_code", p.weatherCode));
    }

    private static JSONObject geocode(Place p) throws JSONException {
        return new JSONObject().put("city", p.name).put("locality", p.name);
    }

    private static void answer(HttpExchange ex, Handler handler) throws IOException {
        int code = 404;
        byte[] body = new byte[0];
        try {
            double lat = Double.NaN, lon = Double.NaN;
            String query = ex.getRequestURI().getRawQuery();
            for (String kv : (query == null ? "" : query).split("&")) {
                String[] p = kv.split("=", 2);
                if (p.length < 2) continue;
                if (p[0].equals("latitude")) lat = Double.parseDouble(p[1]);
                if (p[0].equals("longitude")) lon = Double.parseDouble(p[1]);
            }
            Place nearest = null;
            double best = Double.MAX_VALUE;
            for (Place p : places) {
                double d = (p.lat - lat) * (p.lat - lat) + (p.lon - lon) * (p.lon - lon);
                if (d < best) { best = d; nearest = p; }
            }
            if (nearest != null) {
                body = handler.handle(nearest).toString().getBytes(StandardCharsets.UTF_8);
                code = 200;
            }
        } catch (RuntimeException | JSONException e) {
            code = 400;
            body = String.format(Locale.ROOT, "{\"error\":\"%s\"}", e.getClass().getSimpleName())
                    .getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
