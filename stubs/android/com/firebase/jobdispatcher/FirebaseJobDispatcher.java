// Stand-in for Firebase JobDispatcher's FirebaseJobDispatcher (job scheduling library, not served
// here). schedule() runs the job's JobService at once, through the driver.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
    public static final int SCHEDULE_RESULT_SUCCESS = 0;
    public static final int SCHEDULE_RESULT_UNKNOWN_ERROR = 1;

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** @return SCHEDULE_RESULT_SUCCESS when the job's service ran */
    public int schedule(Job job) {
        return driver.schedule(job);
    }
}
