/*
 * Runs a step at a fixed rate from variable frame times, carrying leftover time on to the next
 * update.
 */
package net.jalvovel.games;

public final class Simulation {
	
	public interface Step {
		public void update(float dT);
	}
	
	private float simTime;
	
	private final Step step;
	private final float rate;
	private final float maxStep;
	
	public Simulation(Step step) {
		this(step, 1.f / 60);
	}
	public Simulation(Step step, float rate) {
		this(step, rate, 25 * rate);
	}
	public Simulation(Step step, float rate, float maxStep) {
		if(step == null)
			throw new NullPointerException();
		if(rate <= 0.f)
			throw new IllegalArgumentException();
		if(maxStep <= rate)
			throw new IllegalArgumentException();
		this.step = step;
		this.rate = rate;
		this.maxStep = maxStep;
	}
	
	/**
	 * The backlog is capped at maxStep, so a long stall runs at most about 25 steps by default.
	 * For example, dT 0.04 at 1/60 runs two steps and keeps about 0.0067.
	 */
	public void update(float dT) {
		simTime += dT;
		if(simTime >= maxStep)
			simTime = maxStep;
		while(simTime >= rate) {
			step.update(rate);
			simTime -= rate;
		}
	}
}
