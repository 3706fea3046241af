// Stand-in for Firebase JobDispatcher's JobService (job scheduling library, not served here): a
// Service whose onStartJob / onStopJob the app implements; GooglePlayDriver runs it.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    /** @return true while work goes on in the background, false when the job is done */
    public abstract boolean onStartJob(JobParameters job);

    /** @return true when the job should be tried again */
    public abstract boolean onStopJob(JobParameters job);

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    final void attach(Context context) {
        attachBaseContext(context);
    }
}
