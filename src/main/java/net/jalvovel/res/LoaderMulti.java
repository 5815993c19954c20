/*
 * Combines one loader per source, built by a Loaders factory, into one loader. Each update
 * advances every unfinished sub-loader once in order and stops at the first error, which becomes
 * this loader's error. Progress is the mean of the sub-loaders' clamped progress, set to exactly 1
 * once all are finished.
 */
package net.jalvovel.res;

/**
 * Loads (and registers) more than one resource.
 */
public final class LoaderMulti implements Loader {

    private String error;
    private final Loader[] loaders;
    private float progress;
    private boolean finished;

    public LoaderMulti(Loaders loaders, String[] sources) {
        this.loaders = new Loader[sources.length];
        for (int i = 0; i < this.loaders.length; ++i) {
            this.loaders[i] = loaders.loader(sources[i]);
            if (this.loaders[i] == null) {
                // The placeholder is finished with an error from the start, so the first update
                // stops on it.
                this.loaders[i] = new NotFoundLoader(sources[i]);
            }
        }
    }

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
        return error != null || finished;
    }

    @Override
    public void update() {
        if (!isFinished()) {
            float p = 0f;
            boolean done = true;

            for (Loader sub : loaders) {
                if (!sub.isFinished()) {
                    sub.update();
                    // Only loaders updated in this pass can clear done; one finished earlier
                    // leaves it unchanged.
                    done = done & sub.isFinished();
                }
                error = sub.getError();
                if (error != null) {
                    // Later sub-loaders are not updated, and progress keeps its value from the
                    // previous pass.
                    return;
                }
                p += Math.max(0, Math.min(sub.getProgress(), 1f));
            }

            finished = done;
            if (finished) {
                progress = 1f;
            } else {
                // Example: sub-loaders at 1, 0.5 and 0 give 1.5 / 3 = 0.5.
                progress = p / loaders.length;
            }
        }
    }

    public interface Loaders {

        Loader loader(String source);

    }

    private final static class NotFoundLoader implements Loader {

        private final String error;

        public NotFoundLoader(String source) {
            error = "Could NOT create loader for '" + source + "'";
        }

        @Override
        public String getError() {
            return error;
        }

        @Override
        public float getProgress() {
            return 0;
        }

        @Override
        public boolean isFinished() {
            return true;
        }

        @Override
        public void update() {
        }

    }

}
