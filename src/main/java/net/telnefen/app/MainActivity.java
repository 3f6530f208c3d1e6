/* The app screen: the saved weather, its last check and error, and the units switch. */
package net.telnefen.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Locale;

public class MainActivity extends Activity {
    /**
     * setChecked runs before the listener is attached, so loading the saved setting does not write
     * it back or redraw.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state); setContentView(R.layout.main);
        Switch units = findViewById(R.id.metric); units.setChecked(WeatherStore.metric(this));
        // apply() updates the in-memory preferences at once, so show() and the widget redraw read
        // the new value before the disk write ends.
        units.setOnCheckedChangeListener((v, on) -> { WeatherStore.prefs(this).edit().putBoolean("metric", on).apply(); show(); WeatherWidget.update(this); });
        show();
    }
    /**
     * Any failure to parse the cached JSON shows the fallback text. A missing temperature shows as
     * "—" with its unit. The "Checked" and error lines are added only when those keys exist, and
     * an error line is added even when the stored error is empty.
     */
    private void show() {
        SharedPreferences p = WeatherStore.prefs(this); boolean metric = WeatherStore.metric(this); String text;
        try {
            WeatherData d = WeatherData.parse(WeatherStore.cached(this), System.currentTimeMillis());
            text = "Skagway\n" + WeatherMath.temp(d.temp, metric) + "\n" + d.condition + "\nWind " + WeatherMath.wind(d.wind, metric) + "\n" + d.source + "\n" + WeatherMath.stamp(d.observed);
        } catch (Exception e) { text = "No weather saved yet."; }
        // The date format uses a fixed US locale, so the text does not change with the device
        // language.
        if (p.contains("checked")) text += "\nChecked " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.US).format(p.getLong("checked", 0));
        ((TextView) findViewById(R.id.weather)).setText(p.contains("error") ? text + "\n" + p.getString("error", "") : text);
    }
}
