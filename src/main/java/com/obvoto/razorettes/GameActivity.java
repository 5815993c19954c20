/*
 * Hosts the game in a full-screen OpenGL ES 2 surface and ties it to sign-in, interstitial ads,
 * stored settings and background music. onCreate builds the surface, an Application subclass that
 * supplies those platform hooks, and a renderer that starts the app on the first frame and
 * rebuilds its GL state when the context is recreated. Work the game hands over, such as a sign-in
 * continuation or an ad-close callback, is stored in fields on the UI thread and later run, or
 * queued back to the GL thread. The lifecycle methods pause and resume music and rendering and
 * pass events on to the sign-in helper.
 */
package com.obvoto.razorettes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.obvoto.razorettes.gms.GameServiceHelper;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class GameActivity extends Activity
{
	private static final String TAG = "Razorettes";
	/**
	 * Passed to Application, where it decides which help page showHelp opens.
	 */
	private static final boolean CENSORED = false;
	private GLSurfaceView view;
	private Application app;
	private InterstitialAd interstitialAd;
	private BackgroundSound backgroundSound;
	/**
	 * Set by connect, and run once by the next sign-in success.
	 */
	private Runnable runOnConnect;
	/**
	 * Set only when an ad is actually shown; onAdClosed queues it on the GL thread and then clears
	 * it.
	 */
	private Runnable adClosed;
	private MediaPlayer mediaPlayer;
	/**
	 * True between onResume and onPause; it tells the music task whether it may start playing.
	 */
	private boolean resumed;
	
	private GameServiceHelper gameServiceHelper = new GameServiceHelper(new GameServiceHelper.Listener() {

		@Override
		public void onSignInFailure()
		{
			Log.d(TAG, "onSignInFailure");
			// app is null until onCreate builds it, which happens after this helper exists. A null
			// client makes Achievements clear its cache and stop sending.
			if (app != null) app.onConnect(null);
		}

		@Override
		public void onSignInCancelled()
		{
			Log.d(TAG, "onSignInCancelled");
			SharedPreferences settings = getSharedPreferences("Razorettes.settings", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// onStart passes this flag to signIn, so after a cancel it passes false instead of the
			// default true.
			editor.putBoolean("AUTO_SIGN_IN", false);
			editor.commit();
		}

		@Override
		public void onSignInSuccess()
		{
			Log.d(TAG, "onSignInSuccess");
			if (app != null) app.onConnect(gameServiceHelper.getGoogleApiClient());
			// Cleared before it runs, so a later automatic sign-in does not run it again.
			Runnable onConnect = runOnConnect;
			runOnConnect = null;
			if (onConnect != null) onConnect.run();
		}
		
	});
	
	@SuppressLint("InlinedApi")
	private void fullscreen()
	{
		// Starts from the current flags so that the ones already set stay set.
		int flags = getWindow().getDecorView().getSystemUiVisibility();
		flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			// In sticky immersive mode a swipe shows the bars only briefly, and then they hide
			// again.
			flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		getWindow().getDecorView().setSystemUiVisibility(flags);
	}
	
	private void requestNewInterstitial()
	{
		AdRequest adRequest = new AdRequest.Builder()
		    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)      // All emulators
		    .build();
		
		interstitialAd.loadAd(adRequest);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		Log.d(TAG, "create");
		super.onCreate(savedInstanceState);
				
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		gameServiceHelper.onCreate(this, savedInstanceState);
		
		view = new GLSurfaceView(this);	
		view.getHolder().setFormat(PixelFormat.RGBA_8888);
		view.setEGLConfigChooser(new GLSurfaceView.EGLConfigChooser()
		{
		    /* Requested sizes, lowered step by step when nothing matches. */
		    private int alpha = 8; // bit depth
		    // Both fields keep their values across calls, so a later call starts from sizes that
		    // were already lowered.
		    private int depth = 32; // bit depth

		    @Override
		    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

		        // Specify a configuration for our opengl session
		        // and grab the first configuration that matches it
		        int[] num_config = new int[1];
		        // The OpenGL ES 2 renderable type matches the client version set below.
		        int[] configSpec = new int[] {
		            EGL10.EGL_RED_SIZE, 8,
		            EGL10.EGL_GREEN_SIZE, 8,
		            EGL10.EGL_BLUE_SIZE, 8,
		            EGL10.EGL_ALPHA_SIZE, alpha,
		            EGL10.EGL_DEPTH_SIZE, depth,
		            EGL10.EGL_SAMPLE_BUFFERS, 0,
		            EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
		            EGL10.EGL_NONE
		        };

		        /* Get the number of minimally matching EGL configurations
		        */
		        // With a null array this call only counts the matching configurations.
		        if(!egl.eglChooseConfig(display, configSpec, null, 0, num_config)) {
		        	return null;
		        }

		        // fall back
		        if (num_config[0] == 0)
		        {
		        	// no alpha
		        	if (alpha == 8) { alpha = 0; return chooseConfig(egl, display); }
		        	
		        	// lower depth
		        	if (depth == 32) { depth = 24; alpha = 8;  return chooseConfig(egl, display); }
		        	if (depth == 24) { depth = 16; alpha = 8;  return chooseConfig(egl, display); }
		        	// Reached only at alpha 0 and depth 16, after 8/32, 0/32, 8/24, 0/24, 8/16 and
		        	// 0/16 have all matched nothing.
		        	return null;
		        }

		        // allocate buffer for configurations
		        EGLConfig[] egl_configs = new EGLConfig[num_config[0]];

		        // request configurations
		        if(!egl.eglChooseConfig(display, configSpec, egl_configs, num_config[0], 
		                    num_config)) {
		        	return null;
		        }

		        int[] value = new int[1];

		        /* Among the fitting configurations prefer one without
		        * sample buffers.
		        */
		        for(int i=0; i<egl_configs.length; i++) {
		            if(egl.eglGetConfigAttrib(display, egl_configs[i], 
		                        EGL10.EGL_SAMPLE_BUFFERS, value) && value[0] == 0 ) {
		                return egl_configs[i];
		            }
		        }
		        // otherwise take the first configuration
		        return egl_configs[0];
		    }
		});
		// Must match the ES 2 renderable bit that the chooser requests.
		view.setEGLContextClientVersion(2);		
		// Keeps the context over a pause where the device allows it; if the context is lost
		// anyway, onSurfaceCreated rebuilds it.
		view.setPreserveEGLContextOnPause(true);
		// Checks glGetError after every GL call and throws on an error.
		view.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR);

		this.app = new Application(this, view, CENSORED)
		{
			private final SharedPreferences settings = GameActivity.this.getSharedPreferences("Razorettes.settings", Context.MODE_PRIVATE);
			@Override
			public void connect(final Runnable onConnect) 
			{
				GameActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run() 
					{
						// Stored on the UI thread before sign-in starts, so the success listener
						// finds it. If sign-in fails, it stays stored until a later success.
						runOnConnect = onConnect;
						GameActivity.this.gameServiceHelper.signIn(true);						
					}					
				});
			}

			@Override
			public void showAd(final Runnable onClose) 
			{
				GameActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run() 
					{
						// Either way onClose ends up on the GL thread: right away when no ad is
						// loaded, or from onAdClosed after the ad.
						if (GameActivity.this.interstitialAd.isLoaded())
						{
							// Music is muted while the ad shows and set back to full volume when
							// it closes.
							if (mediaPlayer != null) mediaPlayer.setVolume(0f, 0f);
							adClosed = onClose;
							GameActivity.this.interstitialAd.show();
						}
						else
						{
							GameActivity.this.view.queueEvent(onClose);
						}
					}					
				});
			}
			
			@Override
			public void showHelp()
			{
				final Intent intent = new Intent(GameActivity.this, WebActivity.class);
				if (isCensored()) intent.putExtra("url", "http://help.example/info_censored.html"); 
				else intent.putExtra("url", "http://help.example/info.html");
				GameActivity.this.startActivity(intent);
			}
			
			@Override
			public int loadTopScore() 
			{
				return settings.getInt("TOP_SCORE", 0);
			}

			@Override
			public void saveTopScore(int score) 
			{
				SharedPreferences.Editor editor = settings.edit();
				// Clamped to 0..9999, so 12000 is stored as 9999 and -5 as 0. commit writes before
				// it returns.
				editor.putInt("TOP_SCORE", Math.max(0, Math.min(score, 9999)));
				editor.commit();
			}
		};
		view.setRenderer(new GLSurfaceView.Renderer() 
		{
			private boolean launched = false;
			// Runs on the GL thread during the first frame, so initialize has a current context.
			private void launch()
			{
				Log.d(TAG, "GL-CONTEXT created!!!");
				app.initialize();
				
				app.switchScreen(new Loading(app));
				// From here on, a new surface means a recreated context, which onSurfaceCreated
				// handles.
				launched = true;
				runOnUiThread(new Runnable(){
					@Override
					public void run() 
					{
						fullscreen();	
					}					
				});				
			}
			@Override
			public void onDrawFrame(GL10 gl) 
			{
				if (!launched) launch();
				if (launched)
				{
					app.update();	
				}				
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int windowWidth, int windowHeight) 
			{
				
			}

			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) 
			{		
				// The first surface is ignored because launch runs on the first frame. A later one
				// means the old context is gone, so the app disposes and reinitializes its state
				// without switching screens.
				if (launched) 	
				{
					// recreate
					Log.d(TAG, "GL-CONTEXT recreated!!!");
					app.dispose();
					app.initialize();
					runOnUiThread(new Runnable(){
						@Override
						public void run() 
						{
							fullscreen();	
						}					
					});
				}
			}						
		});
		// Draws continuously, so app.update runs on every frame.
		view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		
		this.interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
		interstitialAd.setAdListener(new AdListener()
		{
			@Override
			public void onAdClosed()
			{
				// Loads the next ad right away so that one may be ready for the next showAd.
				requestNewInterstitial();
				if (mediaPlayer != null) mediaPlayer.setVolume(1f, 1f);
				if (adClosed != null)
				{
					view.queueEvent(adClosed);
					adClosed = null;
				}
			}
		}); 
		requestNewInterstitial();
		
		setContentView(view);
		fullscreen();
		
		// Only created here; onResume executes it the first time, since a task can run only once.
		backgroundSound = new BackgroundSound(1f);										
	}
	
	private final class BackgroundSound extends AsyncTask<Void, Void, Void> 
	{
		private final float volume;
		
		BackgroundSound(float volume)
		{
			this.volume = volume;
		}
		
	    @Override
	    protected Void doInBackground(Void... params) 
	    {
	    	// The player is created off the UI thread; create returns it prepared, so it can start
	    	// as soon as it is needed.
	    	MediaPlayer player = MediaPlayer.create(GameActivity.this, R.raw.background);
	        player.setLooping(true);
	        player.setVolume(volume, volume);
	        mediaPlayer = player;
	        return null;
	    }

	    /**
	     * Starts the player on the UI thread, only while the activity is resumed: a pause that came
	     * while it was made keeps it silent, and onResume starts it.
	     */
	    @Override
	    protected void onPostExecute(Void result)
	    {
	    	if (resumed && mediaPlayer != null) mediaPlayer.start();
	    }

	    @Override
	    protected void onCancelled(Void result)
	    {
	    	// A cancelled task skips onPostExecute, so this runs the same check. A player already
	    	// made by then still starts if the activity has been resumed again.
	    	onPostExecute(result);
	    }
	}
    
	@Override
	protected void onPause() 
	{
		Log.d(TAG, "pause");
		super.onPause();
		resumed = false;
		if (backgroundSound != null)
		{
			// Cancelling a finished task has no effect, while a task still creating the player is
			// marked as cancelled.
			backgroundSound.cancel(true);
			if (mediaPlayer != null)
			{
				mediaPlayer.pause();
			}
		}
		view.onPause();
	}

	@Override
	protected void onResume() 
	{		
		Log.d(TAG, "resume");
		super.onResume();
		resumed = true;
		// Restarts an existing player; otherwise it starts the task, but only while the task has
		// never run.
		if (mediaPlayer != null)
		{
			mediaPlayer.start();
		}
		else if (backgroundSound != null && AsyncTask.Status.PENDING.equals(backgroundSound.getStatus())) 
		{
			backgroundSound.execute();
		}
		view.onResume();
		// Applied again because the system can clear the immersive flags while the activity is
		// away.
		fullscreen();
	}
	
	@Override
	protected void onDestroy()
	{
		// The player lives as long as the activity.
		if (mediaPlayer != null) mediaPlayer.release();
		mediaPlayer = null;
		super.onDestroy();
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		gameServiceHelper.onStart(this);
		// Stays true until the user cancels a sign-in.
		boolean autoSignIn = getSharedPreferences("Razorettes.settings", Context.MODE_PRIVATE).getBoolean("AUTO_SIGN_IN", true);
		gameServiceHelper.signIn(autoSignIn);
	}

	@Override
	protected void onStop() 
	{
		gameServiceHelper.onStop();
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		gameServiceHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
		super.onActivityResult(requestCode, responseCode, intent);
		// Passed on so the helper can handle the results of activities it started.
		gameServiceHelper.onActivityResult(requestCode, responseCode, intent);
	}
}
