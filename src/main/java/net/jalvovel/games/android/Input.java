package net.jalvovel.games.android;

import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;

/**
 * Touch events arrive on the UI thread while readers may run on another, so every map access locks
 * this instance.
 */
public final class Input implements net.jalvovel.games.Input {
	
	private final static class Toggle {
		public boolean up;
		public boolean down;
		public boolean state;
		
		public void update() {
			up = false;
			down = false;
		}
		
		/**
		 * Edges come from the previous state, so repeated true from moves raises down only once. They
		 * add up until the frame clears them, so a press and release between frames give both.
		 */
		public void update(boolean state) {
			up |= this.state && !state;
			down |= !this.state && state;
			this.state = state;
		}
	}
	
	private final HashMap<String, Toggle> toggles = new HashMap<String, Toggle>();
	private final HashMap<Integer, float[]> pointers = new HashMap<Integer, float[]>();
	
	public Input(View view) {
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch(event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_MOVE:
					// A move carries every pointer that is down; a press only the one pressed.
					touch(view, event, event.getActionMasked() == MotionEvent.ACTION_MOVE, true);
					break;
					
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_CANCEL:
					// A cancel releases every pointer; a release only the one released.
					touch(view, event, event.getActionMasked() == MotionEvent.ACTION_CANCEL, false);
					break;
				}
				return true;
			}
		});
	}
	
	/**
	 * Sets the state and position of every pointer of the event when all is set, else of the one
	 * that the action is about.
	 */
	private void touch(View view, MotionEvent event, boolean all, boolean state) {
		for(int i = all ? 0 : event.getActionIndex(), n = all ? event.getPointerCount() : i + 1; i < n; i++) {
			int id = event.getPointerId(i);
			// Coordinates are normalized by view size, and y is flipped so 0 is the bottom edge.
			float x = event.getX(i) / view.getWidth();
			float y = event.getY(i) / view.getHeight();
			synchronized(this) {
				getToggle(pointer(id)).update(state);
				float[] pointer = getPointer(id);
				pointer[0] = x;
				pointer[1] = 1 - y;
			}
		}
	}
	
	/**
	 * Names are case-insensitive; an unknown name creates a released toggle, so it reads false.
	 */
	private Toggle getToggle(String name) {
		name = name.toLowerCase();
		Toggle toggle = toggles.get(name);
		if(toggle == null) {
			toggle = new Toggle();
			toggles.put(name, toggle);
		}
		return toggle;
	}
	
	/**
	 * An unseen pointer id gets a fresh entry at (0, 0).
	 */
	private float[] getPointer(int index) {
		float[] pointer = pointers.get(index);
		if(pointer == null) {
			pointer = new float[2];
			pointers.put(index, pointer);
		}
		return pointer;
	}
	
	@Override
	public boolean getUp(String name) {
		synchronized(this) {
			Toggle toggle = getToggle(name);
			return toggle.up;
		}
	}
	@Override
	public boolean getDown(String name) {
		synchronized(this) {
			Toggle toggle = getToggle(name);
			return toggle.down;
		}
	}
	@Override
	public boolean getState(String name) {
		synchronized(this) {
			Toggle toggle = getToggle(name);
			return toggle.state;
		}
	}
	@Override
	public float[] getPointer(int index, float[] pointer) {
		synchronized(this) {
			float[] p = getPointer(index);
			pointer[0] = p[0];
			pointer[1] = p[1];
			return pointer;
		}
	}
	
	/**
	 * Clears edges but keeps state; call once per frame after input has been read.
	 */
	public void update() {
		synchronized(this) {
			for(Toggle toggle : toggles.values())
				toggle.update();
		}
	}
	
	@Override
	public String pointer(int index) {
		return Integer.toString(-index);
	}
}
