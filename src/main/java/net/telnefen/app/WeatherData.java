/* The weather JSON (epoch ms, °C, km/h). Missing: NaN, or 0 for times, or ""; a future retrieved is 0. */
package net.telnefen.app;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class WeatherData {
    long retrieved, observed; boolean estimate; String condition, source; double temp, wind;
    final List<Hour> hours = new ArrayList<>();
    /**
     * time is in epoch ms, or 0 when missing. code is -1 when missing.
     */
    static final class Hour { long time; int code; }
    /**
     * Missing keys do not fail the parse: numbers become NaN, times 0, and strings "". Input that
     * is not a JSON object, such as "[1]", throws at the constructor.
     */
    public static WeatherData parse(String json, long now) throws Exception {
        JSONObject o = new JSONObject(json); WeatherData d = new WeatherData();
        // A retrieved time later than now is set to 0, so it reads the same as a missing one.
        d.retrieved = o.optLong("retrieved"); if (d.retrieved > now) d.retrieved = 0;
        d.observed = o.optLong("observed"); d.estimate = o.optBoolean("estimate");
        d.condition = o.optString("condition"); d.source = o.optString("source");
        d.temp = o.optDouble("temp"); d.wind = o.optDouble("wind");
        JSONArray a = o.optJSONArray("hours");
        // An hours entry that is not an object makes getJSONObject throw, which fails the whole
        // parse.
        for (int i = 0; a != null && i < a.length(); i++) { JSONObject j = a.getJSONObject(i); Hour h = new Hour(); h.time = j.optLong("time"); h.code = j.optInt("code", -1); d.hours.add(h); }
        return d;
    }
}
