// Stand-in for Firebase JobDispatcher's GooglePlayDriver (job scheduling through Google Play
// services, not rebuilt here). Instead of handing the job to Play services it runs it at once:
// it makes an instance of the job's JobService, attaches the application context, and calls
// onCreate, onStartJob(parameters carrying the job's tag), and onDestroy when the job says it
// has no more work (onStartJob returned false).
package com.firebase.jobdispatcher;

import android.content.Context;
import android.util.Log;

public final class GooglePlayDriver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    int schedule(Job job) {
        try {
            JobService service = job.getService().getDeclaredConstructor().newInstance();
            service.attach(applicationContext());
            service.onCreate();
            if (!service.onStartJob(new JobParameters(job.getTag())))
                service.onDestroy();
            return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
        } catch (Exception e) {
            Log.e("GooglePlayDriver", "could not run job " + job.getTag(), e);
            return FirebaseJobDispatcher.SCHEDULE_RESULT_UNKNOWN_ERROR;
        }
    }

    private Context applicationContext() {
        try {
            Context app = context.getApplicationContext();
            return app != null ? app : context;
        } catch (RuntimeException e) {
            // a context not attached to anything yet
            return context;
        }
    }
}
