/*
 * Plays the game's short sound effects from a SoundPool that is loaded once at construction. Jump
 * and death each pick one of two samples at random, and every play uses the current volume on both
 * channels.
 */
package com.obvoto.razorettes;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public final class Audio
{
	private float volume = 1.0f;
	private final SoundPool soundPool;
	private final int reverse;
	private final int jump;
	private final int jumpy;
	private final int death;
	private final int deathy;
	
	public Audio(Context context, float volume)
	{
		// No more than four sounds play at the same time.
		this.soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		this.volume = volume;
		this.reverse = soundPool.load(context, R.raw.reverse, 1);
		this.jump = soundPool.load(context, R.raw.jump, 1);
		this.jumpy = soundPool.load(context, R.raw.jumpy, 1);
		this.death = soundPool.load(context, R.raw.death, 1);
		this.deathy = soundPool.load(context, R.raw.deathy, 1);
	}
	
	public float getVolume()
	{
		return volume;
	}
	
	public void setVolume(float volume) 
	{
		this.volume = volume;
	}

	public void playReverse()
	{ 
		play(reverse);
	}
	
	public void playJump()
	{
		// The alternate jump sample plays in about 15% of calls.
		if (Math.random() > 0.15f) play(this.jump);
		else play(this.jumpy);
	}
	
	public void playDeath()
	{
		// The alternate death sample plays in about a third of calls.
		if (Math.random() > 0.33f) play(this.death);
		else play(this.deathy);
	}
	
	private void play(int id)
	{
		soundPool.play(id, volume, volume, 1, 0, 1f);
	}
}
