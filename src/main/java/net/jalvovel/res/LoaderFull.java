/*
 * Base for loaders that do all their work in one run call: the first update runs it and sets
 * progress to 1, or stores the exception's message or class name as the error. Either way
 * isFinished turns true, so run executes at most once.
 */
package net.jalvovel.res;

public abstract class LoaderFull implements Loader {

    private String error;
    private float progress;

    @Override
    public String getError() {
        return error;
    }

    @Override
    public float getProgress() {
        return progress;
    }

    @Override
    public boolean isFinished() {
        return error != null || progress >= 1f;
    }

    @Override
    public void update() {
        if (!isFinished()) {
            try {
                run();
                progress = 1f;
            } catch (Exception e) {
                // An exception with no message gives its class name, so the loader still finishes.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
        }
    }

    protected abstract void run() throws Exception;

}
