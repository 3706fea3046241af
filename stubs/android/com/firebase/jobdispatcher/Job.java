// Stand-in for Firebase JobDispatcher's Job and Job.Builder (job scheduling library, not served here).
package com.firebase.jobdispatcher;

/**
 * Keeps only the service class and the tag; the library's Job also carries trigger, constraints,
 * lifetime and retry settings, which this stub does not accept.
 */
public final class Job {
    private final Class<? extends JobService> service;
    private final String tag;

    private Job(Class<? extends JobService> service, String tag) {
        this.service = service;
        this.tag = tag;
    }

    public Class<? extends JobService> getService() {
        return service;
    }

    public String getTag() {
        return tag;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /** @throws IllegalArgumentException when the service or the tag is missing */
        public Job build() {
            if (service == null)
                throw new IllegalArgumentException("Job has no service");
            if (tag == null || tag.length() == 0)
                throw new IllegalArgumentException("Job has no tag");
            return new Job(service, tag);
        }
    }
}
