/*
 * Draws every placed instance of the home-screen widget from WeatherStore's cached JSON and units
 * setting, and attaches the tap actions. Tapping the body opens MainActivity. Tapping the icon
 * sends a REFRESH broadcast back to this provider, which schedules WeatherJob and redraws. The
 * provider never fetches anything itself and only renders what was last saved.
 */
package net.telnefen.app;

import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.Locale;

public class WeatherWidget extends AppWidgetProvider {
    static final String REFRESH = "net.telnefen.app.REFRESH";
    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) { update(c); WeatherJob.schedule(c,false); WeatherJob.schedule(c,true); }
    @Override public void onEnabled(Context c) { WeatherJob.schedule(c,true); }
    @Override public void onDisabled(Context c) { ((JobScheduler)c.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(410); }
    @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager m, int id, Bundle o) { update(c); }
    @Override public void onReceive(Context context, Intent intent) {
        // super.onReceive runs first so that standard widget broadcasts still reach onUpdate,
        // onEnabled and the other callbacks.
        super.onReceive(context, intent);
        // The redraw uses the existing cache at once and does not wait for the scheduled job.
        if (REFRESH.equals(intent.getAction())) { WeatherJob.schedule(context,false); update(context); }
    }
    /**
     * Observed data is matched by its condition text, and estimates are matched by the numeric
     * code of the nearest hour.
     */
    private static int icon(WeatherData d) {
        // Keywords are tested in a fixed priority order. For example, "rain and snow" gets the
        // snow icon because snow is checked before rain, and text with no matching keyword gets
        // the unknown icon.
        if (!d.estimate) { String c = d.condition.toLowerCase(Locale.US); if (c.contains("thunder")) return R.drawable.weather_storm; if (c.contains("snow") || c.contains("ice") || c.contains("sleet")) return R.drawable.weather_snow; if (c.contains("rain") || c.contains("drizzle")) return R.drawable.weather_rain; if (c.contains("fog") || c.contains("mist") || c.contains("haze")) return R.drawable.weather_fog; if (c.contains("clear") || c.contains("sun")) return R.drawable.weather_sun; if (c.contains("cloud") || c.contains("overcast")) return R.drawable.weather_cloud; return R.drawable.weather_unknown; }
        long now = System.currentTimeMillis(); WeatherData.Hour closest = null;
        // Picks the hour closest to now, whether before or after it, and a tie keeps the earlier
        // list entry. With now at 12:20 and hours at 12:00 and 13:00, the 12:00 hour is chosen.
        for (WeatherData.Hour h : d.hours) if (closest == null || Math.abs(h.time-now) < Math.abs(closest.time-now)) closest = h;
        if (closest == null) return R.drawable.weather_unknown;
        // Codes that fall in none of the ranges get the unknown icon. For example, 2 maps to
        // cloud, while 50 or a negative code maps to unknown.
        int code = closest.code; if (code >= 95) return R.drawable.weather_storm; if ((code >= 71 && code <= 77) || code == 85 || code == 86) return R.drawable.weather_snow;
        if ((code >= 51 && code <= 67) || (code >= 80 && code <= 82)) return R.drawable.weather_rain; if (code == 45 || code == 48) return R.drawable.weather_fog; if (code == 0) return R.drawable.weather_sun; if (code >= 1 && code <= 3) return R.drawable.weather_cloud; return R.drawable.weather_unknown;
    }
    public static void update(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (int id : manager.getAppWidgetIds(new ComponentName(context, WeatherWidget.class))) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
            String label, description;
            // If parsing or formatting throws, placeholder text and the unknown icon are shown
            // instead, so a bad cache still produces a usable view.
            try {
                long now = System.currentTimeMillis();
                WeatherData d = WeatherData.parse(WeatherStore.cached(context), now);
                boolean metric = WeatherStore.metric(context);
                // The unit suffix is stripped only for the compact on-screen number, and the
                // content description keeps it.
                views.setTextViewText(R.id.widget_temp, WeatherMath.temp(d.temp, metric).replace("°F", "°").replace("°C", "°"));
                views.setImageViewResource(R.id.widget_icon, icon(d));
                // Data counts as stale when the retrieval time fails the 90-minute window
                // (5,400,000 ms). For observed data, an old observation time also makes it stale,
                // while estimates skip that second check.
                boolean stale = !WeatherMath.fresh(d.retrieved, now, 90*60000) || (!d.estimate && !WeatherMath.fresh(d.observed, now, 90*60000));
                // The label is chosen in this order: stale data or a stored error gives "saved",
                // an estimate gives "est.", and anything else gives the plain name. A non-finite
                // temperature overrides all of these with the refresh prompt.
                label = stale || !WeatherStore.prefs(context).getString("error", "").isEmpty() ? "Skagway · saved" : d.estimate ? "Skagway · est." : "Skagway"; if (!Double.isFinite(d.temp)) label = "Tap to refresh";
                description = label + ", " + WeatherMath.temp(d.temp, metric) + ", " + d.condition + ", wind " + WeatherMath.wind(d.wind, metric) + ", " + d.source + ", " + WeatherMath.stamp(d.observed) + ". Tap to open. Tap weather icon to refresh.";
            } catch (Exception ignored) { views.setTextViewText(R.id.widget_temp, "—°"); views.setImageViewResource(R.id.widget_icon, R.drawable.weather_unknown); label="Tap to refresh"; description="Skagway weather unavailable. Tap weather icon to refresh."; }
            views.setTextViewText(R.id.widget_location, label); views.setContentDescription(R.id.widget_pill, description);
            views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context,0,new Intent(context,MainActivity.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
            // The different request codes, 1 here versus 0 above, keep this broadcast
            // PendingIntent separate from the activity one. Every widget id shares these same
            // intents.
            views.setOnClickPendingIntent(R.id.widget_icon, PendingIntent.getBroadcast(context,1,new Intent(context,WeatherWidget.class).setAction(REFRESH),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
            manager.updateAppWidget(id, views);
        }
    }
}
