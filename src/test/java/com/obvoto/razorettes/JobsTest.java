/*
 * Drives the whole game through the Start host, one job per test. Each test launches a fresh
 * GameActivity with a stored top score of 5000, accepts or refuses the sign-in it asks for, and
 * then taps widgets, presses for jumps or sets State fields directly. It then waits, in real-time
 * frames, for the screen, GUI phase, sounds, logs or started intents to show the expected outcome.
 * Private fields are read through Start.field, so a renamed game field breaks these tests at run
 * time rather than at compile time.
 */
package com.obvoto.razorettes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import com.google.android.gms.ads.InterstitialAd;
import com.obvoto.razorettes.gms.GameServiceHelper;
import com.obvoto.razorettes.state.Gui;
import com.obvoto.razorettes.state.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** One test a job of the game, through GameActivity as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private Start host;
    private State s;

    @Before
    public void setUp() {
        // commit writes synchronously, so the launch that follows already reads 5000 as the top
        // score.
        RuntimeEnvironment.getApplication().getSharedPreferences("Razorettes.settings", Context.MODE_PRIVATE)
                .edit().putInt("TOP_SCORE", 5000).commit();
        host = new Start().launch();
    }

    /** Accepts the sign-in that launch asks for, if it still shows, and waits for the menu. */
    private void toMenu() {
        // answer returns false harmlessly when no prompt shows, so toMenu also works after a test
        // has already answered.
        host.answer(Activity.RESULT_OK);
        // state() stays null until a Game screen replaces Loading, so this wait covers the whole
        // load.
        assertTrue(host.until(() -> host.state() != null, 15));
        s = host.state();
    }

    private Application app() {
        return Start.field(host.activity, "app");
    }

    private boolean played(int sound) {
        SoundPool pool = Start.field(app().getAudio(), "soundPool");
        // wasResourcePlayed counts any play since launch, so the check passes once the sound has
        // ever played.
        return shadowOf(pool).wasResourcePlayed(sound);
    }

    private void runEndingWith(int jumps) {
        runEndingWith(jumps, 0);
    }

    /** Starts a run and lets it end at once with the given score: the drunk is near his fall. */
    private void runEndingWith(int jumps, int turns) {
        host.tap("play");
        assertTrue(host.until(() -> s.phase == State.Phase.GAME, 1));
        // The score is written straight into State instead of being played for; with the lean
        // timer at 0.95, the run ends within two seconds with exactly these jumps and turns as its
        // result.
        s.score.jumps = jumps;
        s.score.turns = turns;
        s.drunk.state = "lean_forward";
        s.drunk.time = 0.95f;
        assertTrue(host.until(() -> s.gameover, 2));
    }

    private Intent startedAfterTap(String widget) {
        host.tap(widget);
        // 0.2 s is twelve frames, enough for idle to move the started activity into shown.
        host.run(0.2f);
        return host.shown.intent;
    }

    private GameServiceHelper helper() {
        return Start.field(host.activity, "gameServiceHelper");
    }

    /** Signed in at launch, the player signs out; rankings then ask him to sign in again. */
    private void signOutAndTapRankings() {
        toMenu();
        assertNotNull(Start.field(app().getRankings(), "googleApiClient"));
        helper().signOut();
        host.tap("rankings");
        host.run(0.2f);
        assertEquals("stand-in.SIGN_IN", host.shown.intent.getAction());
    }

    @Test
    public void launchShowsLoadingThenTheMenu() {
        // FLAG_KEEP_SCREEN_ON is one bit of the window flags, so it is masked rather than
        // compared.
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(host.view, shadowOf(host.activity).getContentView());
        assertTrue(((InterstitialAd) Start.field(host.activity, "interstitialAd")).isLoaded());
        // The sign-in request already shows after launch, before the test has drawn any frame.
        assertEquals("stand-in.SIGN_IN", host.shown.intent.getAction());
        host.answer(Activity.RESULT_OK);
        host.frame();
        assertTrue(helper().getGoogleApiClient().isConnected());
        assertTrue(host.screen() instanceof Loading);
        // progress is read through reflection on each frame; a value above zero within five
        // seconds shows that the loader is advancing.
        assertTrue(host.until(() -> (float) Start.field(host.screen(), "progress") > 0, 5));
        MediaPlayer music = Start.field(host.activity, "mediaPlayer");
        assertTrue(music.isPlaying() && music.isLooping());
        toMenu();
        assertEquals(State.Phase.MENU, s.phase);
        assertFalse(s.gameover);
    }

    @Test
    public void loadingThatFailsRetriesOnTheNextFrame() {
        // a censored game finds no loading_censored assets
        Application app = new Application(host.activity, new GLSurfaceView(host.activity), true) {
            @Override public void connect(Runnable onConnect) {}
            @Override public void showHelp() {}
            @Override public int loadTopScore() { return 0; }
            @Override public void saveTopScore(int score) {}
            @Override public void showAd(Runnable onClose) {}
        };
        Loading failed = new Loading(app);
        app.switchScreen(failed);
        failed.update(.02f, 320, 470);
        Object retry = Start.field(app, "screen");
        // A different Loading instance shows that a retry replaced the failed screen rather than
        // keeping it.
        assertTrue(retry instanceof Loading && retry != failed);
    }

    @Test
    public void menuAnimatesTheYard() {
        toMenu();
        // Snapshots of the animated times; after half a second (30 frames) each must have moved,
        // while the phase and the twins' state stay the same.
        float yard = s.yard.time, clouds = s.yard.clouds, watcher = s.watcher.time, psychic = s.psychic.time;
        host.run(0.5f);
        assertTrue(s.yard.time != yard && s.yard.clouds != clouds);
        assertTrue(s.watcher.time != watcher && s.psychic.time != psychic);
        assertEquals(State.Phase.MENU, s.phase);
        assertEquals("neutral", s.twins.state);
    }

    /** Jumps each rope that comes near and recovers each lean, until the condition holds. */
    private boolean play(java.util.function.BooleanSupplier done, float seconds) {
        // last holds the previous frame's rope angles, so near can measure each rope's step per
        // frame.
        final float[] last = { s.twins.angle1, s.twins.angle2 };
        final int[] held = { 0 };
        return host.until(() -> {
            if (done.getAsBoolean()) return true;
            boolean standing = "neutral".equals(s.drunk.state);
            boolean leaning = s.drunk.state.startsWith("lean") && !s.drunk.recover;
            boolean near = near(s.twins.angle1, last[0]) || near(s.twins.angle2, last[1]);
            last[0] = s.twins.angle1;
            last[1] = s.twins.angle2;
            // A press is released when held counts down from 4 to 2, two frames later; when held
            // reaches 0, that same frame may press again, so presses come at most every four
            // frames.
            if (held[0] > 0 && --held[0] == 2) host.touch(MotionEvent.ACTION_UP, 0.5f, 0.5f, false);
            else if (held[0] == 0 && (leaning || standing && near)) {
                host.touch(MotionEvent.ACTION_DOWN, 0.5f, 0.5f, false);
                held[0] = 4;
            }
            return false;
        }, seconds);
    }

    /** A rope that reaches the bottom within a quarter of a second. */
    private static boolean near(float angle, float last) {
        // step is the angle's change over one frame. A rope counts when it is within 1.5 rad of
        // zero and moving toward it, and when -angle/step, the frames left to reach zero, is under
        // 15. Angle 0.3 with step -0.03 gives 10 frames and counts; with step -0.01 it gives 30
        // and does not. A step of 0 never counts.
        float step = angle - last;
        return Math.abs(angle) < 1.5f && step * angle < 0 && -angle / step < 0.25f * 60;
    }

    @Test
    public void aRunScoresEachRopeJumpedAndEndsOnAHit() {
        toMenu();
        host.tap("play");
        assertTrue(host.until(() -> s.phase == State.Phase.GAME, 1));
        boolean scored = false;
        // Up to four runs: a run that ends before any jump is retried once the game-over GUI
        // reaches phase FOUR and play is tapped again.
        for (int run = 0; run < 4 && !scored; run++) {
            if (run > 0) {
                assertTrue(host.until(() -> s.gui.phase == Gui.Phase.FOUR, 5));
                host.tap("play");
            }
            scored = play(() -> s.score.jumps > 0 || s.gameover, 12);
        }
        // scored also holds when a run ended without a jump, so the jump count is checked again.
        assertTrue(scored && s.score.jumps > 0);
        assertTrue(s.score.effect);
        assertTrue(played(R.raw.jump) || played(R.raw.jumpy));
        // Once a jump is scored, play is no longer called and nothing presses, so the run must end
        // by itself within 12 s.
        assertTrue(host.until(() -> s.gameover, 12));
        assertEquals(State.Phase.MENU, s.phase);
    }

    @Test
    public void gameOverShowsBloodBannerAndResults() {
        toMenu();
        runEndingWith(7);
        assertTrue(played(R.raw.death) || played(R.raw.deathy));
        assertEquals(7, s.result.jumps);
        // The GUI passes through ONE, then THREE once blood appears, then FOUR, where the stored
        // 5000 beats 7 as the top score.
        assertEquals(Gui.Phase.ONE, s.gui.phase);
        assertTrue(host.until(() -> s.gui.blood[0] != null && s.gui.phase == Gui.Phase.THREE, 3));
        assertEquals(7, s.gui.currentScore);
        assertTrue(host.until(() -> s.gui.phase == Gui.Phase.FOUR, 3));
        assertEquals(5000, s.gui.topScore);
        host.tap("play");
        assertTrue(host.until(() -> s.phase == State.Phase.GAME, 1));
    }

    @Test
    public void topScoreIsKeptNeverLoweredAndCapped() {
        toMenu();
        runEndingWith(7);
        // 7 is below the stored 5000, so the stored score stays; 12345 is above it and is saved as
        // 9999.
        assertEquals(5000, app().loadTopScore());
        assertTrue(host.until(() -> s.gui.phase == Gui.Phase.FOUR, 4));
        runEndingWith(12345);
        assertEquals(9999, app().loadTopScore());
    }

    @Test
    public void helpShowsAfterAFallWithFewJumps() {
        toMenu();
        // A single jump is a low enough result for help to switch on.
        runEndingWith(1);
        assertTrue(s.help.active);
        assertTrue(host.until(() -> s.gui.phase == Gui.Phase.FOUR, 4));
        host.tap("play");
        assertTrue(host.until(() -> s.phase == State.Phase.GAME, 1));
        // A fresh backward lean with its timer at 0 must bring the help hand up to 1 within a
        // second and show the help.
        s.drunk.state = "lean_backward";
        s.drunk.phase = 0;
        s.drunk.time = 0f;
        assertTrue(host.until(() -> s.help.hand >= 1f, 1));
        assertTrue(s.help.show);
    }

    @Test
    public void scoreGoesToTheLeaderboardAndRankingsOpensIt() {
        toMenu();
        runEndingWith(3);
        host.run(0.1f);
        // ShadowLog keeps entries by tag, and the submission is matched by prefix on leaderboard
        // id and score.
        assertTrue(ShadowLog.getLogsForTag("GmsStandIn").stream()
                .anyMatch(l -> l.msg.startsWith("submitScore razorettes-leaderboard-highscores 3")));
        assertTrue(host.until(() -> s.gui.phase == Gui.Phase.FOUR, 4));
        Intent intent = startedAfterTap("rankings");
        assertEquals("stand-in.SHOW_LEADERBOARD", intent.getAction());
        assertEquals("razorettes-leaderboard-highscores", intent.getStringExtra("leaderboard"));
    }

    @Test
    public void achievementsUnlockAtGameOverAndTrophiesOpenThem() {
        toMenu();
        runEndingWith(10, 2);
        host.run(0.2f);
        // Rows 0 and 1 hold five slots each, so row 2 starts at 10 and 12 means two tiers; row 0
        // at 1 means 10 jumps reach one tier.
        assertEquals(1, app().getAchievements().getProgressIndex(0));
        // both turn tiers: 180 and 360
        assertEquals(12, app().getAchievements().getProgressIndex(2));
        // Progress is sent as increments equal to this run's jumps and turns.
        assertTrue(ShadowLog.getLogsForTag("GmsStandIn").stream()
                .anyMatch(l -> l.msg.startsWith("incrementImmediate razorettes-achievement-sprint by 10")));
        assertTrue(ShadowLog.getLogsForTag("GmsStandIn").stream()
                .anyMatch(l -> l.msg.startsWith("incrementImmediate razorettes-achievement-dizzy by 2")));
        assertTrue(host.until(() -> s.gui.phase == Gui.Phase.FOUR, 4));
        // Num[1] is the layout widget that opens the achievements.
        assertEquals("stand-in.SHOW_ACHIEVEMENTS", startedAfterTap("Num[1]").getAction());
    }

    @Test
    public void signInAsksAtLaunchAndACancelTurnsAutomaticSignInOff() {
        // The launch sign-in was started for a result with request code 9001, which answer later
        // hands back.
        assertEquals(9001, host.shown.requestCode);
        signOutAndTapRankings();
        host.answer(Activity.RESULT_CANCELED);
        assertNull(Start.field(app().getRankings(), "googleApiClient"));
        assertNull(Start.field(app().getAchievements(), "googleApiClient"));
        SharedPreferences settings = host.activity.getSharedPreferences("Razorettes.settings", Context.MODE_PRIVATE);
        assertFalse(settings.getBoolean("AUTO_SIGN_IN", true));
        // With automatic sign-in off, leaving and coming back shows nothing.
        host.leave();
        host.comeBack();
        host.run(0.2f);
        assertNull(host.shown);
        // A tap asks again, and after OK the leaderboard that the tap wanted opens.
        host.tap("rankings");
        host.run(0.2f);
        assertEquals("stand-in.SIGN_IN", host.shown.intent.getAction());
        host.answer(Activity.RESULT_OK);
        host.run(0.2f);
        assertEquals("stand-in.SHOW_LEADERBOARD", host.shown.intent.getAction());
        host.answer(Activity.RESULT_CANCELED);
        // a later sign-in does not open the leaderboard again
        host.leave();
        host.comeBack();
        host.run(0.2f);
        assertTrue(helper().getGoogleApiClient().isConnected());
        assertNull(host.shown);
    }

    @Test
    public void aSignInEndingInAnErrorResetsTheClients() {
        signOutAndTapRankings();
        // A result code that is neither OK nor cancel resets both clients, just as a cancel does.
        host.answer(10002);
        assertNull(Start.field(app().getRankings(), "googleApiClient"));
        assertNull(Start.field(app().getAchievements(), "googleApiClient"));
    }

    @Test
    public void anAdShowsAfterThreeGamesWithTheMusicMuted() {
        toMenu();
        ShadowMediaPlayer music = shadowOf((MediaPlayer) Start.field(host.activity, "mediaPlayer"));
        // game is the Game screen; its pause and adNext fields are read live through reflection
        // across the loop.
        Object game = host.screen();
        // the frame after a game over counts the game; the third shows the ad, the fourth counts afresh
        for (int i = 0; i < 4; i++) {
            // Before each later game, wait until the ad pause has ended and the GUI is back at
            // phase FOUR.
            if (i > 0) assertTrue(host.until(() -> !(boolean) Start.field(game, "pause") && s.gui.phase == Gui.Phase.FOUR, 4));
            runEndingWith(0);
            // This explicit draw is the frame after game over, the one that counts the game.
            host.draw();
            assertEquals(i == 2, Start.field(game, "pause"));
            // The music volume drops to 0 only while the ad pauses the game, on the third game;
            // the other games keep it at 1.
            assertEquals(i == 2 ? 0f : 1f, music.getLeftVolume(), 0f);
        }
        assertEquals(4, (int) Start.field(game, "adNext"));
    }

    @Test
    public void infoOpensTheHelpPage() {
        toMenu();
        // info starts WebActivity by its component, which Start builds and lets load its page.
        assertEquals(WebActivity.class.getName(), startedAfterTap("info").getComponent().getClassName());
        WebView page = (WebView) shadowOf(host.web.get()).getContentView();
        assertEquals("http://help.example/info.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void musicFollowsTheActivityAndThePsychicSounds() {
        toMenu();
        MediaPlayer music = Start.field(host.activity, "mediaPlayer");
        // Pausing and resuming through the activity controller must stop and restart the music.
        host.controller.pause();
        assertFalse(music.isPlaying());
        host.controller.resume();
        assertTrue(music.isPlaying());
        host.tap("play");
        assertTrue(host.until(() -> s.phase == State.Phase.GAME, 1));
        // Forcing the psychic into attack must play the reverse sound within two seconds.
        s.psychic.state = "attack";
        assertTrue(host.until(() -> played(R.raw.reverse), 2));
    }

    @Test
    public void aNewSurfaceRebuildsTheGraphics() {
        toMenu();
        Graphics gfx = app().getGraphics();
        // Old GL objects are kept, so that a fresh onSurfaceCreated can be shown to replace blit
        // and context with new instances while the Game screen stays.
        Object blit = gfx.blit, context = gfx.context;
        // mRenderer is a private field of GLSurfaceView, reached through the superclass walk in
        // Start.field.
        Start.<android.opengl.GLSurfaceView.Renderer>field(host.view, "mRenderer").onSurfaceCreated(null, null);
        host.run(0.2f);
        assertNotSame(blit, gfx.blit);
        assertNotSame(context, gfx.context);
        assertNotNull(gfx.shading);
        assertTrue(host.screen() instanceof Game);
    }
}
