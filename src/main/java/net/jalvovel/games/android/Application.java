/*
 * Drives a Screen from a GLSurfaceView. update measures elapsed seconds with nanoTime, passes them
 * and the view size to the screen, then clears input edges. switchScreen disposes the old screen
 * before initializing the new one.
 */
package net.jalvovel.games.android;

import android.opengl.GLSurfaceView;

import net.jalvovel.games.Screen;

public class Application implements net.jalvovel.games.Application {
	
	private long time = 0;
	
	private final GLSurfaceView view;
	
	private Screen screen;
	
	private final Input input;
	
	public Application(GLSurfaceView view) {
		this.view = view;
		input = new Input(view);
	}
	
	public void initialize() {
		time = System.nanoTime();
		if(screen != null)
			screen.initialize();
	}
	
	public void update() {
		long now = System.nanoTime();
		if(screen != null) {
			float dT = (float)(1e-9 * (now - time));
			screen.update(dT, view.getWidth(), view.getHeight());
		}
		time = now;
		// Cleared after the screen has read this frame's edges, so presses between frames are seen
		// once.
		input.update();
	}
	
	public void dispose() {
		if(screen != null)
			screen.dispose();
	}
	
	@Override
	public Input getInput() {
		return input;
	}
	
	@Override
	public void switchScreen(Screen screen) {
		if(this.screen != null)
			this.screen.dispose();
		this.screen = screen;
		if(this.screen != null)
			this.screen.initialize();
	}
}
