/*
 * Downloads weather JSON over HTTP, checks that it parses, and saves it in a private preferences
 * file together with a last-checked time. The cached and metric methods read from that same store.
 * A failed fetch keeps the previous JSON and only records an error message, so readers still get
 * the last good data.
 */
package net.telnefen.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class WeatherStore {
    public static final String BASE = "https://weather.example";
    public static SharedPreferences prefs(Context c) { return c.getSharedPreferences("weather", Context.MODE_PRIVATE); }
    public static String cached(Context c) { return prefs(c).getString("json", ""); }
    public static boolean metric(Context c) { return prefs(c).getBoolean("metric", false); }
    /**
     * The method is synchronized on the class, so concurrent refreshes run one at a time and
     * cannot interleave their preference writes. Any failure stores the error text and is then
     * rethrown.
     */
    public static synchronized void fetch(Context c) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("weather.base", BASE) + "/api/weather?place=town").openConnection();
        connection.setConnectTimeout(15000); connection.setReadTimeout(20000);
        // Redirects are not followed, so a 3xx reply fails the 200 check instead of being read
        // from another location.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Weather service unavailable");
            try (InputStream stream = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int read;
                // Reject oversized responses instead of buffering them fully
                while ((read = stream.read(buffer)) != -1) { output.write(buffer, 0, read); if (output.size() > 3_000_000) throw new IOException("Unexpected response size"); }
                String json = output.toString(StandardCharsets.UTF_8.name());
                // A body that parses to a non-positive retrieved time is rejected here, so bad
                // data never replaces the cached JSON.
                if (WeatherData.parse(json, System.currentTimeMillis()).retrieved <= 0) throw new IOException("Invalid weather response");
                // Removing "error" is what lets the widget drop its "saved" label after a
                // successful refresh.
                prefs(c).edit().putString("json", json).putLong("checked", System.currentTimeMillis()).remove("error").apply();
            }
        } catch (Exception e) { prefs(c).edit().putString("error", "Couldn’t refresh. Showing saved data when available.").apply(); throw e; }
        finally { connection.disconnect(); }
    }
}
