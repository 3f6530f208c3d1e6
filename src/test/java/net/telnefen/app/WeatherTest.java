/* The jobs, with a local server in the weather service's place. */
package net.telnefen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    /**
     * JUnit makes a new instance for each test, so now and the preferences handle are fresh per
     * test.
     */
    Context c = RuntimeEnvironment.getApplication(); SharedPreferences p = WeatherStore.prefs(c); JobScheduler jobs = c.getSystemService(JobScheduler.class);
    /**
     * code is the status sent only for the weather path. body is what every path returns.
     */
    long now = System.currentTimeMillis(); int code = 200, id; String body;
    /**
     * The JSON uses single quotes, which org.json accepts. -3.5 °C shows as 26°F, and 12 km/h as 7
     * mph.
     */
    String json(long observed, String more) { return "{'retrieved':" + now + ",'observed':" + observed + ",'condition':'Light Snow','temp':-3.5,'wind':12,'source':'Skagway Airport'" + more + "}"; }
    /**
     * Observed is 0. The first hour is two hours (7,200,000 ms) back with code 0. The second hour
     * has the given time and code.
     */
    String estimate(long time, String code) { return json(0, ",'estimate':true,'hours':[{'time':" + (now - 7200000) + ",'code':0},{'time':" + time + ",'code':" + code + "}]"); }
    /**
     * commit() writes synchronously, so the widget redraw reads the new JSON and error.
     */
    String shown(String json, String error) { p.edit().putString("json", json).putString("error", error).commit(); WeatherWidget.update(c); return HomeScreen.shown(c, id); }
    @Before public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for weather.base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); server.start();
        // Every reply sets Location to /moved, and any path other than the exact weather query
        // gets 200. This lets a 302 point at a target that would serve good weather.
        server.createContext("/", x -> { x.getResponseHeaders().set("Location", "/moved"); x.sendResponseHeaders(x.getRequestURI().toString().equals("/api/weather?place=town") ? code : 200, 0); x.getResponseBody().write(body.getBytes()); x.close(); });
        System.setProperty("weather.base", "http://127.0.0.1:" + server.getAddress().getPort());
        id = shadowOf(AppWidgetManager.getInstance(c)).createWidget(WeatherWidget.class, R.layout.weather_widget);
    }
    @Test public void widgetShowsSavedWeatherAndItsState() {
        // Fresh weather with no error shows plain "Skagway". The description lists place,
        // temperature, condition, wind, source and observed time.
        assertTrue(shown(json(now, ""), "").startsWith("26° | Skagway | weather_snow | Skagway, 26°F, Light Snow, wind 7 mph, Skagway Airport, observed "));
        assertTrue(shown(estimate(now + 600000, "61"), "").startsWith("26° | Skagway · est. | weather_rain"));
        // Weather 5,500,000 ms old, about 92 minutes, is marked "saved".
        assertTrue(shown(json(now - 5500000, ""), "").startsWith("26° | Skagway · saved"));
        // A stored error marks even fresh weather as "saved".
        assertTrue(shown(json(now, ""), "Couldn’t refresh.").startsWith("26° | Skagway · saved"));
        assertTrue(shown("{'retrieved':" + now + "}", "").startsWith("—° | Tap to refresh | weather_unknown"));
        assertTrue(shown("[1]", "").startsWith("—° | Tap to refresh | weather_unknown | Skagway weather unavailable."));
    }
    @Test public void iconRules() {
        // The string holds pairs of a condition text and the expected icon suffix.
        String[] words = "Thunder Rain,storm,Rain Snow,snow,Drizzle,rain,Haze,fog,Mostly Sunny,sun,Overcast,cloud,Windy,unknown".split(",");
        for (int i = 0; i < words.length; i += 2) assertTrue(shown(json(now, "").replace("Light Snow", words[i]), "").contains("weather_" + words[i + 1]));
        // The string holds pairs of an hourly code and the expected icon suffix.
        String[] codes = "95 storm 86 snow 48 fog 0 sun 2 cloud 50 unknown".split(" ");
        for (int i = 0; i < codes.length; i += 2) assertTrue(shown(estimate(now, codes[i]), "").contains("weather_" + codes[i + 1]));
    }
    @Test public void tapsAndJobsRefreshTheWidget() throws Exception {
        // Both jobs are already pending after start() creates the widget.
        assertTrue(jobs.getPendingJob(410).isPeriodic()); assertFalse(jobs.getPendingJob(411).isPeriodic());
        jobs.cancelAll(); p.edit().putString("json", json(now, "")).commit(); HomeScreen.tap(c, id, R.id.widget_icon);
        assertNotNull(jobs.getPendingJob(411)); assertTrue(HomeScreen.shown(c, id).startsWith("26°"));
        // The served temperature of 10 °C shows as 50° once the job has fetched.
        body = json(now, "").replace("-3.5", "10"); assertTrue(HomeScreen.runJob()); assertTrue(HomeScreen.shown(c, id).startsWith("50°"));
        // Disabling the widget cancels the periodic job.
        new WeatherWidget().onDisabled(c); assertNull(jobs.getPendingJob(410));
    }
    @Test public void fetchSavesOnlyGoodWeather() throws Exception {
        // A good fetch saves the body exactly, stamps "checked" at or after now, and clears an old
        // error.
        p.edit().putString("error", "old").commit(); String good = body = json(now, ""); WeatherStore.fetch(c);
        assertEquals(good, WeatherStore.cached(c)); assertTrue(p.getLong("checked", 0) >= now); assertFalse(p.contains("error"));
        // Each pair is a status and a body: a server error, a redirect, non-JSON, an empty object,
        // a future retrieved time, and a 3,000,001-character body. Each must throw, keep the good
        // cache and store an error.
        Object[] bad = {500, good, 302, good, 200, "text", 200, "{}", 200, "{'retrieved':" + (now + 60000) + "}", 200, " ".repeat(3_000_001)};
        for (int i = 0; i < bad.length; i += 2) {
            p.edit().remove("error").commit(); code = (Integer) bad[i]; body = (String) bad[i + 1];
            assertThrows(Exception.class, () -> WeatherStore.fetch(c)); assertEquals(good, WeatherStore.cached(c)); assertTrue(p.contains("error"));
        }
    }
    @Test public void appScreenShowsWeatherAndSwitchesUnits() throws Exception {
        // The stored error and check time must both appear on the app screen.
        p.edit().putString("json", json(now, "")).putLong("checked", now).putString("error", "Couldn’t refresh.").commit(); HomeScreen.tap(c, id, R.id.widget_root);
        var a = HomeScreen.opened(); TextView text = a.findViewById(R.id.weather);
        assertTrue(text.getText().toString().matches("(?s)Skagway\n26°F\nLight Snow\nWind 7 mph\nSkagway Airport\nobserved .*\nChecked .*\nCouldn’t refresh."));
        a.findViewById(R.id.metric).performClick();
        // The widget starts in °F, so the click switches to metric. Math.round(-3.5) is -3, so the
        // screen shows "-3°C".
        assertTrue(text.getText().toString().contains("-3°C\nLight Snow\nWind 12 km/h")); assertTrue(HomeScreen.shown(c, id).matches("-3° .*-3°C, Light Snow, wind 12 km/h.*"));
        // With all preferences cleared, a new activity shows the fallback text.
        p.edit().clear().commit(); assertEquals("No weather saved yet.", ((TextView) Robolectric.setupActivity(MainActivity.class).findViewById(R.id.weather)).getText().toString());
    }
}
