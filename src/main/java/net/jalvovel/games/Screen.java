/*
 * A game screen that is initialized, updated each frame with elapsed time and size, then disposed.
 */
package net.jalvovel.games;

public interface Screen {
	
	public void initialize();
	
	public void update(float dT, int width, int height);
	
	public void dispose();
}
