package com.bravavio.financeiro;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.net.Network;
import android.os.Build;

import java.util.concurrent.atomic.AtomicBoolean;

public final class BankSyncJob extends JobService {
    private JobParameters current;
    private AtomicBoolean canceled;

    // The service is only a wake-up. The secret and cash state are never carried in JobParameters.
    @Override public boolean onStartJob(JobParameters params) {
        current = params;
        AtomicBoolean stop = new AtomicBoolean();
        canceled = stop;
        // getNetwork exists only from API 28.
        Network network = Build.VERSION.SDK_INT >= 28 ? params.getNetwork() : null;
        boolean accepted = BankSync.request(this, false, network, stop, () -> {
            // Ignores a callback for a job already stopped or replaced, so jobFinished is never
            // called twice or after onStopJob.
            if (current == params && !stop.get()) {
                current = null;
                jobFinished(params, false);
            }
        });
        if (!accepted) current = null;
        // true keeps the job alive until jobFinished; false ends it at once.
        return accepted;
    }

    // Asks for a reschedule only while automatic sync stays enabled.
    @Override public boolean onStopJob(JobParameters params) {
        if (current == params) {
            current = null;
            if (canceled != null) canceled.set(true);
        }
        return BankSync.enabled(this);
    }
}
