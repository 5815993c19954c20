/*
 * Keeps a local cache of which game-service achievements are unlocked and turns each finished run
 * into unlock and increment requests. initialize loads the state of every achievement into the
 * cache and only then stores the client, so submit does nothing until that load succeeds, and
 * nothing again after initialize(null). Each request is posted to the UI thread, and a successful
 * reply marks its id as unlocked in the shared map. The getProgress methods read the same cache to
 * report how far the player has got in each group of achievements.
 */
package com.obvoto.razorettes;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResolvingResultCallbacks;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult;
import com.google.android.gms.games.achievement.Achievements.UpdateAchievementResult;

import java.util.HashMap;

public final class Achievements
{
	/**
	 * Given to each ResolvingResultCallbacks, which uses it when it starts a resolution activity
	 * for a failed status, so that result comes back to the activity with this code.
	 */
	private static final int REQUEST_CODE = 9005;
	
	private final Activity activity;
	/**
	 * Achievement ids in eight groups of sizes 4, 4, 2, 2, 3, 1, 2 and 2, each in the order
	 * getProgress walks it.
	 */
	private final String[][] trophies;
	/**
	 * An id missing from this map counts as locked. The map is written by UI-thread callbacks and
	 * read by callers of submit and getProgress, so every access synchronizes on it.
	 */
	private final HashMap<String, Boolean> unlocked = new HashMap<String, Boolean>();
	/**
	 * Volatile because it is set inside a UI-thread callback and read by submit on whatever thread
	 * calls it.
	 */
	private volatile GoogleApiClient googleApiClient;

	public Achievements(Activity activity) 
	{
		this.activity = activity;
		this.trophies = new String[][] { 
			{ activity.getString(R.string.achievement_beginner),
				activity.getString(R.string.achievement_intermediate),
				activity.getString(R.string.achievement_expert),
				activity.getString(R.string.achievement_sensei), },
			{ activity.getString(R.string.achievement_sprint),
				activity.getString(R.string.achievement_quarter_marathon),
				activity.getString(R.string.achievement_half_marathon),
				activity.getString(R.string.achievement_marathon), },
			{ activity.getString(R.string.achievement_180),
				activity.getString(R.string.achievement_360), },
			{ activity.getString(R.string.achievement_dizzy),
				activity.getString(R.string.achievement_vertigo), },
			{ activity.getString(R.string.achievement_be_social),
				activity.getString(R.string.achievement_networker),
				activity.getString(R.string.achievement_rockstar), },
			{ activity.getString(R.string.achievement_beaten_a_friend) },
			{ activity.getString(R.string.achievement_rising_star),
				activity.getString(R.string.achievement_platinum) },
			{ activity.getString(R.string.achievement_better_than_the_rest),
				activity.getString(R.string.achievement_heaven_7) }};	
	}
	
	public void initialize(final GoogleApiClient googleApiClient) 
	{
		// A null client clears the cache too, so every getProgress falls back to zero.
		if (googleApiClient == null) 
		{
			synchronized (unlocked) 
			{
				unlocked.clear();
			}
			this.googleApiClient = null;
		}
		else
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{	
					// Passing true asks the service for fresh state rather than locally cached
					// data.
					final PendingResult<LoadAchievementsResult> result = 
						Games.Achievements.load(googleApiClient, true);
					result.setResultCallback(new ResolvingResultCallbacks<LoadAchievementsResult>(activity, REQUEST_CODE)
					{
						@Override
						public void onSuccess(LoadAchievementsResult result) 
						{
							final AchievementBuffer achievements = result.getAchievements();
							for(int i = 0, n = achievements.getCount(); i < n; ++i)
							{
								final Achievement achievement = achievements.get(i);
								synchronized (unlocked) 
								{
									unlocked.put(achievement.getAchievementId(), achievement.getState() == Achievement.STATE_UNLOCKED);
								}
							}
							// The buffer is released once it has been read, after every entry has
							// been copied into the cache.
							achievements.release();
							Achievements.this.googleApiClient = googleApiClient;
						}
						// A failure with no resolution leaves both the cache and the client field
						// as they were.
						@Override
						public void onUnresolvableFailure(Status status) 
						{
						}
					});				
				}
			});
		}
	}
	
	/**
	 * For example, a score of 60 with 1 ring unlocks beginner, intermediate, expert and 180, adds
	 * 60 to each of the four distance achievements and adds 1 to dizzy and vertigo.
	 */
	public void submit(int score, int rings)
	{
		if (googleApiClient == null) return;
		if (score >= 10) { unlock(activity.getString(R.string.achievement_beginner)); }
		if (score >= 25) { unlock(activity.getString(R.string.achievement_intermediate)); }
		if (score >= 50) { unlock(activity.getString(R.string.achievement_expert)); }
		if (score >= 100) { unlock(activity.getString(R.string.achievement_sensei)); }
		
		if (score > 0)
		{
			// The same score counts towards all four distance achievements at once, and each one
			// stops getting increments once its id is cached as unlocked.
			increment(activity.getString(R.string.achievement_sprint), score);
			increment(activity.getString(R.string.achievement_quarter_marathon), score);
			increment(activity.getString(R.string.achievement_half_marathon), score);
			increment(activity.getString(R.string.achievement_marathon), score);
		}
			
		if (rings >= 1) { unlock(activity.getString(R.string.achievement_180)); }
		if (rings >= 2) { unlock(activity.getString(R.string.achievement_360)); }
		if (rings > 0) 
		{
			increment(activity.getString(R.string.achievement_dizzy), rings);
			increment(activity.getString(R.string.achievement_vertigo), rings);
		}
		
	}
	
	private boolean isUnlocked(String id)
	{
		final Boolean cached;
		synchronized (unlocked) 
		{
			cached = unlocked.get(id);
		}
		return (cached != null ? cached.booleanValue() : false);
	}
	
	private void unlock(final String id)
	{
		// The request is skipped only when the cache already says unlocked, and the cache changes
		// only when a reply arrives.
		if (isUnlocked(id) == false)
		{
			activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					final PendingResult<UpdateAchievementResult> result = 
						Games.Achievements.unlockImmediate(googleApiClient, id);
					result.setResultCallback(new ResolvingResultCallbacks<UpdateAchievementResult>(activity, REQUEST_CODE)
					{
						@Override
						public void onSuccess(UpdateAchievementResult result) 
						{
							// The id is taken from the reply, not from the request.
							if (result.getStatus().isSuccess())
							{
								synchronized (unlocked) 
								{
									unlocked.put(result.getAchievementId(), true);
								}
							}
						}
						@Override
						public void onUnresolvableFailure(Status status) 
						{
						}
					});
				}
			});
		}
	}

	private void increment(final String id, final int value)
	{
		if (isUnlocked(id) == false)
		{
			activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					final PendingResult<UpdateAchievementResult> result = 
						Games.Achievements.incrementImmediate(googleApiClient, id, value);
					result.setResultCallback(new ResolvingResultCallbacks<UpdateAchievementResult>(activity, REQUEST_CODE)
					{
						@Override
						public void onSuccess(UpdateAchievementResult result) 
						{
							// Only the unlocked status marks the id. An increment that does not reach
							// the target keeps it locked, so further runs keep incrementing it.
							if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED)
							{
								synchronized (unlocked) 
								{
									unlocked.put(result.getAchievementId(), true);
								}
							}
						}
						@Override
						public void onUnresolvableFailure(Status status) 
						{
						}
					});
				}
			});
		}
	}
	
	/**
	 * Counts unlocked ids from the start of the group and stops at the first locked one. With
	 * beginner and intermediate unlocked but expert locked it returns 2, whatever the state of
	 * sensei. index must be 0 to 7.
	 */
	public int getProgress(int index)
	{
		int progress = 0;
		for(String achievement: trophies[index])
		{
			if (!isUnlocked(achievement)) break;
			progress++;
		}
		return progress;
	}
	
	/**
	 * Gives each group a block of length-plus-one slots, one for each possible progress value. The
	 * blocks start at 0, 5, 10, 13, 16, 20, 22 and 25, so group 1 with progress 2 gives 5 + 2 = 7.
	 */
	public int getProgressIndex(int index)
	{
		int progress = getProgress(index);
		for(int i = 0; i < index; ++i)
		{
			progress += 1 + trophies[i].length;
		}
		return progress;
	}
	
	public void show()
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				activity.startActivityForResult(Games.Achievements.getAchievementsIntent(googleApiClient), 0);
			}
		});
	}
}
