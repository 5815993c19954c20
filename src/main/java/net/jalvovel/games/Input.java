/*
 * Named button edges and states, plus normalized pointer positions, read each frame.
 */
package net.jalvovel.games;

public interface Input {
	
	public boolean getDown(String name);
	public boolean getUp(String name);
	public boolean getState(String name);
	
	public float[] getPointer(int index, float[] pointer);
	
	public String pointer(int index);
}
