package net.jalvovel.res;

/**
 * Resources allows the registration, retrieval and loading of resources.
 */
public interface Resources {

    <T> T get(String id);

    /**
     * Returns a Loader that the caller drives by calling update until isFinished.
     */
    Loader load(String... sources);

}
