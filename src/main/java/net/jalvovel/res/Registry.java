package net.jalvovel.res;

/**
 * represent a registry. Loaders registers the loaded resources.
 */
public interface Registry {

    /**
     * Loaders call this once their resource is loaded, passing the id they were constructed with.
     */
    void register(String id, Object res);

}
