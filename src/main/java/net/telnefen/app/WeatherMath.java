/* Formats saved weather in the chosen units, and tells whether a time is recent. */
package net.telnefen.app;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class WeatherMath {
    public static String temp(double celsius, boolean metric) {
        // Fahrenheit is C·9/5+32. For example, -3.5 gives 25.7, which rounds to "26°F". NaN stays
        // non-finite and prints "—".
        double t = metric ? celsius : celsius * 9 / 5 + 32;
        return (Double.isFinite(t) ? String.valueOf(Math.round(t)) : "—") + (metric ? "°C" : "°F");
    }
    /**
     * The value is divided by 1.609344 for mph. For example, 12 km/h is 7.46, which prints "7
     * mph".
     */
    public static String wind(double kmh, boolean metric) { return String.format(Locale.US, "%d %s", Math.round(metric ? kmh : kmh / 1.609344), metric ? "km/h" : "mph"); }
    /**
     * The time must be positive, not in the future, and at most window ms before now.
     */
    public static boolean fresh(long t, long now, long window) { return t > 0 && t <= now && now - t <= window; }
    /**
     * Zero or a negative time means unknown.
     */
    public static String stamp(long t) { return t <= 0 ? "time unknown" : new SimpleDateFormat("'observed' MMM d, h:mm a", Locale.US).format(new Date(t)); }
}
