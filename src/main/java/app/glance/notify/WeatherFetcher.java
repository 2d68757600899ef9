/*
 * Supplies current weather for the device position and keeps two JSON files in the app files
 * directory: the last coordinates and the last successful weather. refreshWeather picks a position
 * in this order: the newest last-known fix, a one-shot fresh fix on API 30+, or the cached
 * coordinates. fetchWeather then queries the forecast service and the reverse-geocoding service,
 * both through fetchJson. A successful result overwrites the weather cache; any failure falls back
 * to that cache, so callers get fresh data, stale data or null. Network and file errors are
 * swallowed and become null or empty values.
 */
package app.glance.notify;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Погода по локации устройства с кэшем погоды и последней точки в файлах. */
public abstract class WeatherFetcher {
    private static final String TAG = "WeatherFetcher";
    /**
     * Used as both connect and read timeout, so each phase of a request can wait this long.
     */
    private static final int TIMEOUT = 8000;

    /** Файл кэша последней удачной погоды. */
    public static File weatherCacheFile(Context ctx) {
        // Shared by saveWeather and readCachedWeather; renaming it orphans an existing cache.
        return new File(ctx.getFilesDir(), "glance_weather.json");
    }

    /** Последняя сохранённая погода, либо null. */
    @Nullable
    public static CurrentWeather loadCachedWeather(Context ctx) {
        // Touches only the file, with no location or network access.
        return readCachedWeather(ctx);
    }

    /** Файл последней известной точки. */
    public static File coordsCacheFile(Context ctx) {
        return new File(ctx.getFilesDir(), "glance_coords.json");
    }

    /**
     * Освежает погоду с координат устройства (с кэшированной точкой — если сейчас без локации).
     * При неудаче отдаёт последнее сохранённое.
     */
    @Nullable
    public static CurrentWeather refreshWeather(Context ctx) {

        Location[] loc = {findLastLocation(ctx)}; // с Android 11 — свежая разовая точка
        // Stays null only when there is neither a fix nor cached coordinates; then no request is
        // made and only the weather cache is consulted.
        double[] coords = null;
        if (loc[0] != null) {
            coords = new double[]{loc[0].getLatitude(), loc[0].getLongitude()};
            // A live fix refreshes the coordinates cache, so later refreshes without location
            // still fetch for the last known place.
            saveCoords(ctx, coords[0], coords[1]);
        } else {
            coords = readCachedCoords(ctx);
        }
        if (coords != null) {
            CurrentWeather w = fetchWeather(coords[0], coords[1]);
            if (w != null) {
                // Only a successful fetch overwrites the cache, so a failed call never replaces
                // earlier good data.
                saveWeather(ctx, w);
                return w;
            }
        }
        // Reached when there are no coordinates or the fetch failed; null if nothing was ever
        // saved.
        return readCachedWeather(ctx);
    }

    /**
     * Разовая актуальная точка (Android 11+ API 30): ждёт ответа до 6 секунд, иначе null.
     */
    @Nullable
    public static Location requestCurrentLocation(Context ctx, LocationManager lm) {
        try {
            String provider = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    ? LocationManager.NETWORK_PROVIDER : "fused";
            CountDownLatch latch = new CountDownLatch(1);
            final Location[] out = new Location[1];
            // The callback may deliver null; it runs on the main executor and releases the latch
            // either way.
            lm.getCurrentLocation(provider, null, ctx.getMainExecutor(), l -> {
                out[0] = l;
                latch.countDown();
            });
            // The await result is not checked: on timeout out[0] is still null, so null is
            // returned.
            latch.await(6, TimeUnit.SECONDS);
            return out[0];
        } catch (Throwable t) {
            // Any error here, such as an unusable provider, is logged and turns into null.
            Log.d(TAG, "currentFix failed", t);
            return null;
        }
    }

    /** Температура и погода с open-meteo (без ключа). */
    @Nullable
    public static CurrentWeather fetchWeather(double lat, double lon) {
        try {
            String url = "https://api.open-meteo.com/v1/forecast"
                    + "?latitude=" + lat + "&longitude=" + lon
                    + "&current=temperature_2m,weather_code";
            JSONObject json = fetchJson(url);
            if (json == null) return null;
            JSONObject current = json.optJSONObject("current");
            if (current == null) return null;
            // The NaN default separates a missing temperature from a real reading of 0.
            double temp = current.optDouble("temperature_2m", Double.NaN);
            if (Double.isNaN(temp)) return null;
            // The -1 default is not a listed code, so a missing code yields an empty condition.
            String condition = describeWeatherCode(current.optInt("weather_code", -1));
            // A second request; if it fails the place is "" and the weather is still returned.
            String place = fetchPlaceName(lat, lon);
            // Math.round rounds half up, e.g. 2.5 becomes 3 and -2.5 becomes -2.
            return new CurrentWeather((int) Math.round(temp), condition, place);
        } catch (Exception e) {
            Log.d(TAG, "weather fetch failed", e);
            return null;
        }
    }

    /** GET по URL → JSONObject либо null (таймауты по 8 с). */
    @Nullable
    public static JSONObject fetchJson(String address) {
        HttpURLConnection conn = null;
        try {
            // Every request passes through pointAtSetting, so both services follow the override.
            URL url = new URL(pointAtSetting(address));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestProperty("Accept", "application/json");
            // Any status other than 200 yields null without reading the body.
            if (conn.getResponseCode() != 200) return null;
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) body.append(line);
            }
            return new JSONObject(body.toString());
        } catch (Exception e) {
            // Timeouts, I/O errors and malformed JSON all collapse to null.
            return null;
        } finally {
            // Runs on every path, including the early null return for a bad status.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * The "glance.weather.url" setting (a system property), when given, replaces the scheme and
     * host of the fixed weather hosts, e.g. with a server on this machine.
     */
    public static String pointAtSetting(String address) {
        String base = System.getProperty("glance.weather.url", "");
        if (base.isEmpty()) return address;
        // The pattern is anchored at the start and matches only the two hosts, so their scheme and
        // host become the base while path and query stay; any other address is returned unchanged.
        return address.replaceFirst("^https://api\\.(open-meteo\\.com|bigdatacloud\\.net)", base);
    }

    /** Последняя известная точка устройства; если её нет — на API 30+ свежая разовая, либо null. */
    @Nullable
    public static Location findLastLocation(Context ctx) {
        boolean coarse = ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean fine = ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // Either permission is enough; with neither, no location call is made.
        if (!coarse && !fine) return null;
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return null;
        try {
            Location best = null;
            // Only enabled providers are asked, and the fix with the latest timestamp wins
            // regardless of accuracy.
            for (String p : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            if (best != null) return best;
            // Кэша нет: на API 30+ запрашиваем разовую свежую точку.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Blocks the calling thread for up to the wait in requestCurrentLocation.
                return requestCurrentLocation(ctx, lm);
            }
            return null;
        } catch (SecurityException e) {
            return null;
        }
    }

    @Nullable
    public static CurrentWeather readCachedWeather(Context ctx) {
        try {
            File f = weatherCacheFile(ctx);
            if (!f.exists()) return null;
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(text);
            // A missing "tempC" reads as 0, so a partial file shows "0°" instead of failing.
            return new CurrentWeather(json.optInt("tempC"),
                    json.optString("condition", ""), json.optString("place", ""));
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    public static double[] readCachedCoords(Context ctx) {
        try {
            File f = coordsCacheFile(ctx);
            if (!f.exists()) return null;
            JSONObject j = new JSONObject(new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.UTF_8));
            // Both keys are required, otherwise the result is null; a non-numeric value throws and
            // also ends in null.
            if (j.has("lat") && j.has("lon")) return new double[]{j.getDouble("lat"), j.getDouble("lon")};
        } catch (Exception ignored) {
        }
        return null;
    }

    /** Обратный геокодинг BigDataCloud (без ключа) → город, населённый пункт или регион. */
    @NonNull
    public static String fetchPlaceName(double lat, double lon) {
        try {
            String url = "https://api.bigdatacloud.net/data/reverse-geocode-client"
                    + "?latitude=" + lat + "&longitude=" + lon + "&localityLanguage=ru";
            JSONObject json = fetchJson(url);
            if (json == null) return "";
            String city = json.optString("city", "");
            if (city.isEmpty()) city = json.optString("locality", "");
            // Takes the first non-empty of city, locality and principal subdivision; if all are
            // empty the result is "".
            if (city.isEmpty()) city = json.optString("principalSubdivision", "");
            return city;
        } catch (Exception e) {
            return "";
        }
    }

    /** WMO → краткое описание погоды по-русски. */
    @NonNull
    public static String describeWeatherCode(int code) {
        switch (code) {
            case 0: return "Ясно";
            case 1: return "Малооблачно";
            case 2: return "Переменная облачность";
            case 3: return "Пасмурно";
            case 45: case 48: return "Туман";
            case 51: case 53: case 55: return "Морось";
            case 56: case 57: return "Ледяная морось";
            case 61: case 63: case 65: return "Дождь";
            case 66: case 67: return "Ледяной дождь";
            case 71: case 73: case 75: return "Снег";
            case 77: return "Снежные зёрна";
            case 80: case 81: case 82: return "Ливень";
            case 85: case 86: return "Снегопад";
            case 95: return "Гроза";
            case 96: case 99: return "Гроза с градом";
            // Unlisted codes, including fetchWeather's -1 default, give "", which describe() then
            // leaves out.
            default: return "";
        }
    }

    /**
     * Replaces the whole file on each call; write errors are dropped silently.
     */
    public static void saveWeather(Context ctx, CurrentWeather w) {
        try {
            JSONObject json = new JSONObject();
            // Keys must match those readCachedWeather reads, or the cache loads as 0 with empty
            // texts.
            json.put("tempC", w.temperature);
            json.put("condition", w.condition);
            json.put("place", w.place);
            Files.write(weatherCacheFile(ctx).toPath(),
                    json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }

    public static void saveCoords(Context ctx, double lat, double lon) {
        try {
            JSONObject json = new JSONObject();
            // Stored as JSON numbers so readCachedCoords can read them back with getDouble.
            json.put("lat", lat);
            json.put("lon", lon);
            Files.write(coordsCacheFile(ctx).toPath(),
                    json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }
}
