/*
 * Lets screens reach the input and hand control to another screen.
 */
package net.jalvovel.games;

public interface Application {
	
	public Input getInput();
	
	public void switchScreen(Screen screen);
}
