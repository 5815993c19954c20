/*
 * Runs another loader on an executor: the first update submits one task that calls the wrapped
 * loader's update until it reports finished, copying its progress after each step. The task and
 * the getters use this object's lock for done, progress and error, so another thread can poll
 * safely.
 */
package net.jalvovel.res;

import java.util.concurrent.Executor;

/**
 * Runs another loader asynchronously on an executor.
 */
public final class LoaderExecution implements Loader {

    private Executor executor;
    private Runnable task;
    private boolean done;
    private float progress;
    private String error;

    public LoaderExecution(Executor executor, final Loader wrapped) {
        this.executor = executor;
        this.task = new Runnable() {
            @Override
            public void run() {
                try {
                    while (!wrapped.isFinished()) {
                        wrapped.update();
                        synchronized (LoaderExecution.this) {
                            progress = wrapped.getProgress();
                        }
                    }
                } finally {
                    synchronized (LoaderExecution.this) {
                        done = true;
                        // Runs in finally, so even when the wrapped update throws, this loader
                        // reports finished with whatever error the wrapped loader holds.
                        error = wrapped.getError();
                    }
                }
            }
        };
    }

    @Override
    public String getError() {
        synchronized (this) {
            return error;
        }
    }

    @Override
    public float getProgress() {
        synchronized (this) {
            return progress;
        }
    }

    @Override
    public boolean isFinished() {
        synchronized (this) {
            return done;
        }
    }

    @Override
    public void update() {
        if (!isFinished()) {
            if (task != null) {
                try {
                    executor.execute(task);
                } catch (Exception e) {
                    // If the executor refuses the task, this loader finishes with the exception
                    // message as its error, or the exception's class name when it has none.
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                    done = true;
                }
                // Cleared whether or not submission worked, so the task is submitted at most once.
                task = null;
            }
        }
    }

}
