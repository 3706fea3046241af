// Stand-in for Firebase JobDispatcher's JobParameters (job scheduling library, not served here).
package com.firebase.jobdispatcher;

public final class JobParameters {
    private final String tag;

    public JobParameters(String tag) {
        this.tag = tag;
    }

    /** The tag the job was built with. */
    public String getTag() {
        return tag;
    }
}
