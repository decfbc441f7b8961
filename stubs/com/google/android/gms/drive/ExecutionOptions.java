// Stand-in for the legacy Google Drive Android API (play-services-drive, not served by any registry; the
// service is shut down): ExecutionOptions of a commit (the local
// folder has no remote copy, so the conflict strategy changes nothing).
package com.google.android.gms.drive;

public final class ExecutionOptions {

    public static final class Builder {
        public Builder setConflictStrategy(int strategy) {
            return this;
        }

        public ExecutionOptions build() {
            return new ExecutionOptions();
        }
    }
}
