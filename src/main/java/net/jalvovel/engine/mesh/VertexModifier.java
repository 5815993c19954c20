/*
 * Contract for per-frame vertex edits: attribute filter, in-place apply, update hook.
 */
package net.jalvovel.engine.mesh;

public interface VertexModifier {

	public interface Updater {
		void update();
	}

	boolean affects(String attribute);

	void apply(String attribute, float[] data, int dim);
	
}
