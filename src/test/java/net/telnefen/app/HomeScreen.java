/* The start: the launcher's and Android's part under Robolectric; prints what the app shows. */
package net.telnefen.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
    /**
     * The test prints the widget, taps its icon, runs one job per pending job, prints the widget
     * again, then taps the widget body and prints the text of the activity that opened.
     */
    @Test public void run() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        int id = shadowOf(AppWidgetManager.getInstance(c)).createWidget(WeatherWidget.class, R.layout.weather_widget);
        System.out.println("Widget: " + shown(c, id)); tap(c, id, R.id.widget_icon);
        for (JobInfo job : c.getSystemService(JobScheduler.class).getAllPendingJobs()) runJob();
        System.out.println("Widget: " + shown(c, id)); tap(c, id, R.id.widget_root);
        System.out.println("App screen:\n" + ((TextView) opened().findViewById(R.id.weather)).getText());
    }
    /**
     * Takes the next activity intent the application recorded, then builds that activity class
     * with the intent through setup, which covers create, start and resume.
     */
    static Activity opened() throws Exception {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
    }
    /**
     * Idling the main looper after the click runs any work the click posted.
     */
    static void tap(Context c, int id, int view) { shadowOf(AppWidgetManager.getInstance(c)).getViewFor(id).findViewById(view).performClick(); shadowOf(getMainLooper()).idle(); }
    /**
     * Calls onStartJob with null params, then polls up to 200 × 50 ms, about 10 s, for the
     * shadow's finished flag. It then idles the main looper so posted widget updates land. It
     * returns onStartJob's result.
     */
    static boolean runJob() throws Exception {
        WeatherJob job = Robolectric.setupService(WeatherJob.class); boolean started = job.onStartJob(null);
        for (int i = 0; i < 200 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(50);
        shadowOf(getMainLooper()).idle(); return started;
    }
    /**
     * Joins the temperature text, location text, icon resource entry name and pill content
     * description with " | ".
     */
    static String shown(Context c, int id) {
        View v = shadowOf(AppWidgetManager.getInstance(c)).getViewFor(id);
        return ((TextView) v.findViewById(R.id.widget_temp)).getText() + " | " + ((TextView) v.findViewById(R.id.widget_location)).getText() + " | "
            + c.getResources().getResourceEntryName(shadowOf(((ImageView) v.findViewById(R.id.widget_icon)).getDrawable()).getCreatedFromResId()) + " | " + v.findViewById(R.id.widget_pill).getContentDescription();
    }
}
