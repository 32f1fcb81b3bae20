/*
 * Repeats a task on the main thread through a Runnable that reposts itself for as long as the
 * running flag stays set.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every intervalMillis. The owner starts it by posting tick with
 * the interval and setting running, and stops it by removing tick and clearing running.
 */
public class RepeatingTask
{
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long intervalMillis = 500L;
    public boolean running;
    private final Runnable task;

    /**
     * Runs the task, then posts itself again while running is set.
     */
    public final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            task.run();
            // running is read after the task has run, so a task that clears it ends the loop;
            // intervalMillis is read on every tick, so a new value applies from the next delay.
            if (running) {
                handler.postDelayed(this, intervalMillis);
            }
        }
    };

    public RepeatingTask(Runnable task)
    {
        this.task = task;
    }
}
