/*
 * Callers call update repeatedly until isFinished reports true.
 */
package net.jalvovel.res;

public interface Loader {

    String getError();

    float getProgress();

    boolean isFinished();

    void update();

}
