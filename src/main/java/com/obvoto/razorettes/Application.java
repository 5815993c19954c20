/*
 * Base for the game's app object: it builds and owns the shared resources, graphics, audio,
 * rankings and achievements, and leaves sign-in, help, top-score storage and ads to a platform
 * subclass. When sign-in ends, onConnect passes the client, or null after a failure, to rankings
 * and achievements.
 */
package com.obvoto.razorettes;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class Application extends net.jalvovel.games.android.Application
{
	private final boolean censored;
	private final Resources resources;
	private final Graphics graphics;
	private final Audio audio;
	private final Rankings rankings;
	private final Achievements achievements;
		
	public Application(Activity activity, GLSurfaceView view, boolean censored)
	{
		super(view);
		this.censored = censored;
		this.resources = new Resources(activity.getAssets());
		this.graphics = new Graphics();
		// Sound effects start at a tenth of full volume.
		this.audio = new Audio(activity, 0.1f);
		this.rankings = new Rankings(activity);
		this.achievements = new Achievements(activity);
	}
	
	public boolean isCensored()
	{
		return censored;
	}
	
	public abstract void connect(final Runnable onConnect);
	public void onConnect(GoogleApiClient googleApiClient)
	{
		rankings.initialize(googleApiClient);
		achievements.initialize(googleApiClient);
	}
	public abstract void showHelp();
	public abstract int loadTopScore();
	public abstract void saveTopScore(int score);
	public abstract void showAd(final Runnable onClose);
	
	public Resources getResources() 
	{
		return resources;
	}

	public Graphics getGraphics() 
	{
		return graphics;
	}

	public Audio getAudio() 
	{
		return audio;
	}
	
	public Rankings getRankings()
	{
		return rankings;
	}
	
	public Achievements getAchievements()
	{
		return achievements;
	}

	@Override
	public void dispose() 
	{
		// Graphics are disposed before the base class runs its own disposal.
		graphics.dispose();
		super.dispose();
	}
	
	
}
