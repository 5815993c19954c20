/*
 * Counts frames and reports their average rate over windows of at least minStep seconds. update
 * returns true when fps was just refreshed; for example, 30 frames over 1.02 s gives about 29.4.
 */
package net.jalvovel.games;

public final class FpsCounter {
	
	private float fps;
	private int frames;
	private float time;
	
	private final float minStep;
	
	public FpsCounter() {
		this(1);
	}
	public FpsCounter(float minStep) {
		if(minStep <= 0.f)
			throw new IllegalArgumentException();
		this.minStep = minStep;
	}
	
	public float getFps() {
		return fps;
	}
	
	public boolean update(float dT) {
		boolean refreshed = false;
		frames++;
		time += dT;
		if(time >= minStep) {
			refreshed = true;
			fps = frames / time;
			time = 0;
			frames = 0;
		}
		return refreshed;
	}
}
