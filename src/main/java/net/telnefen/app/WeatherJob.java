/* The widget's refresh: every 30 minutes and on request, off the main thread. */
package net.telnefen.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

public class WeatherJob extends JobService {
    public static void schedule(Context c, boolean periodic) {
        // The periodic job uses id 410 and the one-shot job uses 411. Scheduling an id again
        // replaces that pending job. Either job needs some network.
        JobInfo.Builder b = new JobInfo.Builder(periodic ? 410 : 411, new ComponentName(c, WeatherJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        ((JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(periodic ? b.setPeriodic(30 * 60000).build() : b.build());
    }
    /**
     * This returns true because the work continues on its own thread. A fetch failure is swallowed
     * here, and the widget is redrawn either way before jobFinished is called without a
     * reschedule.
     */
    @Override public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            try { WeatherStore.fetch(this); } catch (Exception storedByFetch) { }
            WeatherWidget.update(this); jobFinished(params, false);
        }).start();
        return true;
    }
    /**
     * Returning true asks the scheduler to run a stopped job again.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; }
}
