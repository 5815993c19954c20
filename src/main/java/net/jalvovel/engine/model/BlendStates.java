/*
 * Keeps one float per blend state of a Blends object, each first set from that state's own value,
 * and lets callers read or write them by index. An updater asks the AnimationMapping for one
 * scalar channel per state, matched by state name. Each update then samples those channels at the
 * progress for each state's name and overwrites the matching values. States with no channel keep
 * whatever value they had.
 */
package net.jalvovel.engine.model;

import net.jalvovel.engine.Animated;
import net.jalvovel.engine.animation.AnimationMapping;
import net.jalvovel.engine.animation.ChannelScalar;
import net.jalvovel.mosaic.Blends;

public final class BlendStates {
	
	private final Blends blends;
	
	private final float[] values;
	
	public BlendStates(Blends blends) {
		this.blends = blends;
		values = new float[this.blends.states()];
		for(int i = 0; i < values.length; i++)
			values[i] = this.blends.state(i).value();
	}
	
	public int values() {
		return values.length;
	}
	public String name(int index) {
		return blends.state(index).name();
	}
	
	public float getValue(int index) {
		return values[index];
	}
	public void setValue(int index, float value) {
		values[index] = value;
	}
	
	public Animated updater(AnimationMapping animation) {
		return updater(animation, false);
	}
	public Animated updater(final AnimationMapping animation, boolean linear) {
		return updater(animation.blends(new AnimationMapping.Uniforms() {
			@Override
			public int count() {
				return blends.states();
			}
			@Override
			public String name(int index) {
				return blends.state(index).name();
			}
		}, linear));
	}
	
	/**
	 * Indexed by state, so the array needs an entry for each of the values.length states; a null
	 * entry leaves that value untouched.
	 */
	private Animated updater(final ChannelScalar[] animations) {
		return new Animated() {
			@Override
			public void update(Progress progress) {
				for(int i = 0; i < values.length; i++) {
					ChannelScalar animation = animations[i];
					if(animation != null)
						values[i] = animation.sample(progress.of(
								blends.state(i).name()));
				}
			}
		};
	}
}
