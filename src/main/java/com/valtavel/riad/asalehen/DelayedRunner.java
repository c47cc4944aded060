package com.valtavel.riad.asalehen;

import android.os.Handler;
import android.os.Looper;

/** Runs a job every delayMillis on the main thread while running is set; the caller starts it by posting task. */
public class DelayedRunner {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long delayMillis = 500;
    public boolean running;
    public final Runnable task;

    public DelayedRunner(final Runnable job) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    job.run();
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
