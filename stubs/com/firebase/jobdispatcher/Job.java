/*
 * Stand-in for firebase-jobdispatcher's Job and its builder, which no registry serves: which
 * JobService to run, its tag and its constraints (see Constraint).
 */
package com.firebase.jobdispatcher;

public class Job implements JobParameters {

    private final Class<? extends JobService> service;
    private final String tag;
    private final int[] constraints;

    private Job(Builder builder) {
        this.service = builder.service;
        this.tag = builder.tag;
        this.constraints = builder.constraints;
    }

    public Class<? extends JobService> getService() {
        return service;
    }

    @Override
    public String getTag() {
        return tag;
    }

    boolean needsNetwork() {
        for (int constraint : constraints) {
            if (constraint == Constraint.ON_ANY_NETWORK) {
                return true;
            }
        }
        return false;
    }

    public static class Builder {

        private Class<? extends JobService> service;
        private String tag;
        private int[] constraints = new int[0];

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

        public Builder setConstraints(int... constraints) {
            this.constraints = constraints != null ? constraints.clone() : new int[0];
            return this;
        }

        /**
         * Only a missing service is refused here, so a null tag passes; the library's validator
         * also refuses a job without a tag.
         */
        public Job build() {
            if (service == null) {
                throw new IllegalStateException("A job needs a JobService class");
            }
            return new Job(this);
        }
    }
}
