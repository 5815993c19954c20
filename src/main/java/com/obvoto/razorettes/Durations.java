/*
 * Builds a lookup of animation timings from every loaded animation resource, then applies fixed
 * speed factors to some actions. Each track of an animation becomes an Action stored under the
 * animation name together with the track name, and the full duration of each animation is kept
 * under its name alone.
 */
package com.obvoto.razorettes;

import java.util.HashMap;

import net.jalvovel.mosaic.Animation;

public final class Durations 
{
	private final HashMap<Key, Action> actions = new HashMap<Key, Action>();
	private final HashMap<String, Float> durations = new HashMap<String, Float>();
	
	public void load(Resources resources)
	{
		for(String id: resources.ids())
		{
			if (id.endsWith(".anim"))
			{
				final String name = id.substring(0, id.length() - ".anim".length());
				final Animation animation = resources.get(id);
				for(int i = 0, n = animation.tracks(); i < n; ++i)
				{
					final Animation.Track track = animation.track(i);
					actions.put(new Key(name, track.name()), 
							    new Action(animation.duration(), track.range()));
				}
				durations.put(name, animation.duration());
			}
		}
		
		// The speed factors are applied only after every animation has loaded, so getAction
		// returns the adjusted times.
		process();
	}
	
	private void process()
	{
		scale("/game/kids/drunk/drunk", "idle", 0.75f);
		scale("/game/kids/watcher/watcher", "neutral", 0.75f);
		scale("/game/kids/psychic/psychic", "neutral", 0.5f);
		scale("/game/kids/psychic/psychic", "idle", 0.75f);
		scale("/game/kids/psychic/psychic", "attack", 2f);
		scale("/game/kids/psychic/psychic", "cooldown", 0.25f);
		scale("/game/kids/twins/twin.1", "neutral", 0.5f);
	}
	
	/**
	 * s is a speed factor: 2 halves the action's times and 0.5 doubles them. A missing entity or
	 * action is skipped.
	 */
	private void scale(final String entity, final String action, float s)
	{
		final Action a  = getAction(entity, action);
		if (a != null) a.adjust(s);
	}
	
	public Action getAction(final String entity, final String action)
	{
		return actions.get(new Key(entity, action));
	}
	
	public float getDuration(final String entity)
	{
		// The entity must have been loaded; an unknown name unboxes null and throws.
		return durations.get(entity).floatValue();
	}
	
	public final static class Action
	{
		float duration;
		final float[] durations;
		
		/**
		 * range holds phase boundaries as fractions of the animation. For example, range {0, 0.25,
		 * 1} with duration 2 gives phases 0.5 and 1.5 and a total of 2.
		 */
		private Action(float duration, float[] range)
		{
			this.durations = new float[range.length - 1];
			for(int i = 0; i < durations.length; ++i)
			{
				this.durations[i] = (range[i + 1] - range[i]) * duration;
			}
			this.duration = (range[durations.length] - range[0]) * duration;
		}
		
		public float getDuration()
		{
			return duration;
		}
		
		public int getDurations()
		{
			return durations.length;
		}
		
		public float getDuration(int phase)
		{
			return durations[phase];
		}
		
		void adjust(float s)
		{
			this.duration /= s;
			for(int i = 0; i < durations.length; ++i)
			{
				this.durations[i] /= s;
			}
		}
	}
	
	private final static class Key
	{
		final String animation;
		final String action;
		
		public Key(String animation, String action)
		{
			this.animation = animation;
			this.action = action;
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (o instanceof Key)
			{
				Key other = (Key)o;
				return animation.equals(other.animation) &&
					   action.equals(other.action);
			}
			return false;
		}
		
		@Override
		public int hashCode()
		{
			return animation.hashCode() ^ action.hashCode();
		}
	}
}
