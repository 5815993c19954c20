/*
 * Runs GameActivity under Robolectric and supplies the host loop around it. launch installs the
 * media and AsyncTask hooks, builds the activity and hands its renderer a surface; every other
 * method needs it first. Each frame draws unless the game is paused, then idles the main looper by
 * real elapsed time, which also reports new sounds and takes over activities the game started.
 * paused, stopped, shown and web record what covers the game and change together in show, answer,
 * leave and comeBack. play feeds standard-input commands into these same calls, one frame per
 * loop.
 */
package com.obvoto.razorettes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.obvoto.razorettes.state.State;

import net.jalvovel.gui.Layout;

/**
 * Starts the game under Robolectric, which stands for Android here, and does the part of the host
 * that Robolectric leaves out: it calls the GL view's renderer about 60 times a second while the
 * game shows, delivers touches, shows the activities that the game starts (pausing the game under
 * them) and answers them, tells the sounds that the game plays, and lets the player leave and come
 * back. Commands on standard input: tap X Y, down X Y, up X Y (fractions of the screen from the top
 * left), wait S, look, ok, back, pause, resume, quit. Tests drive the same host through its methods.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Running the class through JUnitCore gives play its Robolectric environment; the exit
        // status is 0 only when play passes.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public ActivityController<GameActivity> controller;
    public GameActivity activity;
    public GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    /**
     * -1 means no release is pending; frames only counts up from 0, so it never equals -1.
     */
    private int releaseAt = -1;
    private int frames = 0;
    /**
     * 0 until the first idle, so that call advances the looper by no time.
     */
    private long last = 0;
    /**
     * paused means the activity is paused and frames are not drawn; stopped means the player has
     * left, and it implies paused.
     */
    private boolean paused;
    private boolean stopped;
    /** The activity that the game started last and that shows over it, or null. */
    public ShadowActivity.IntentForResult shown;
    public ActivityController<WebActivity> web;
    private static final int[] SOUNDS = { R.raw.jump, R.raw.jumpy, R.raw.death, R.raw.deathy, R.raw.reverse };
    /**
     * Playback counts already reported, index for index with SOUNDS.
     */
    private final int[] heard = new int[SOUNDS.length];

    /** Creates, starts and resumes the activity and hands its renderer a new surface. */
    public Start launch() {
        // Robolectric's looping player doubles its pending events at each loop: no session reaches
        // the end of this length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(86_400_000, 0));
        // A quick device: background work ends on its worker before the next thing happens.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread worker = new Thread(task);
            worker.start();
            try { worker.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        });
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        // The view and its renderer are private in the activity and in GLSurfaceView, so they are
        // read by reflection; Robolectric never calls the renderer itself.
        view = field(activity, "view");
        renderer = field(view, "mRenderer");
        surface();
        // The first idle advances the looper by zero time and picks up any activity that setup
        // started.
        idle();
        return this;
    }

    /** A new GL surface, as GLSurfaceView hands the renderer when it makes one. */
    private void surface() {
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
    }

    /** One frame: the renderer draws while the game shows, then the main looper runs what came due meanwhile. */
    public void frame() {
        // While something shows over the game or it is stopped, only the looper runs; frames stay
        // still, so a pending tap release waits too.
        if (!paused) draw();
        idle();
    }

    public void draw() {
        renderer.onDrawFrame(null);
        // frames grows only here, so the release that tap schedules fires on the third draw after
        // it, at the place of the press.
        if (++frames == releaseAt) touch(MotionEvent.ACTION_UP, 0, 0, true);
    }

    public void idle() {
        long now = System.nanoTime();
        // Robolectric's paused main looper is advanced by the real time since the previous idle,
        // so posted delays elapse at wall-clock pace.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(last == 0 ? 0 : now - last));
        last = now;
        SoundPool pool = field(((Application) field(activity, "app")).getAudio(), "soundPool");
        for (int i = 0; i < SOUNDS.length; i++) {
            // A count that has grown since the last idle is printed once, however many plays it
            // adds.
            int n = shadowOf(pool).getResourcePlaybacks(SOUNDS[i]).size();
            if (n > heard[i]) System.out.println("sound: " + activity.getResources().getResourceEntryName(SOUNDS[i]));
            heard[i] = n;
        }
        // Every activity started since the last idle is shown in turn; when there are several, the
        // last one stays in shown.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) show(started);
    }

    /** Shows an activity that the game started over it: the game pauses; WebActivity loads its page. */
    private void show(ShadowActivity.IntentForResult started) {
        Intent intent = started.intent;
        System.out.println("activity started: " + name(intent)
                + ", extras " + (intent.getExtras() == null ? "none" : intent.getExtras()) + (started.requestCode >= 0 ? ", for a result" : ""));
        // Pausing only when not already paused keeps the controller's lifecycle calls in a legal
        // order.
        if (!paused) controller.pause();
        paused = true;
        shown = started;
        // Only WebActivity is built for real; other intents just sit in shown until they are
        // answered.
        if (intent.getComponent() != null && WebActivity.class.getName().equals(intent.getComponent().getClassName())) {
            web = Robolectric.buildActivity(WebActivity.class, intent).setup();
            System.out.println("web page: " + shadowOf((WebView) shadowOf(web.get()).getContentView()).getLastLoadedUrl());
        }
    }

    /** An activity's class, or the action of an intent that names none. */
    private static String name(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction();
    }

    /** Closes the activity that shows over the game, answering one started for a result, and resumes the game. */
    public boolean answer(int resultCode) {
        // Nothing is answered while stopped: the player has to come back first.
        if (shown == null || stopped) return false;
        if (web != null) web.pause().stop().destroy();
        web = null;
        // The original intent goes back with no data, and only to requests that asked for a
        // result.
        if (shown.requestCode >= 0) shadowOf(activity).receiveResult(shown.intent, resultCode, null);
        shown = null;
        controller.resume();
        paused = false;
        return true;
    }

    /** The player leaves the game: it pauses and stops. */
    public void leave() {
        if (stopped) return;
        if (!paused) controller.pause();
        controller.stop();
        paused = stopped = true;
    }

    /** The player comes back: the game starts, resumes unless an activity shows over it, and gets a new surface. */
    public void comeBack() {
        if (!stopped) return;
        // restart runs the activity's restart and start; resume is skipped while an activity still
        // shows over it, and answer resumes the game later.
        controller.restart();
        stopped = false;
        if (shown == null) {
            controller.resume();
            paused = false;
        }
        // A new surface always follows, so the renderer rebuilds its GL objects on every return.
        surface();
    }

    /** Frames for the given seconds, in real time. */
    public void run(float seconds) {
        until(() -> false, seconds);
    }

    /** Frames in real time until the condition holds, at most for the given seconds. */
    public boolean until(BooleanSupplier condition, float seconds) {
        long next = System.nanoTime();
        // Frames are capped at seconds × 60, rounded: 0.2 s gives 12 frames and 1/60 s gives 1.
        // The condition is checked before each frame and once more at the end.
        for (int i = Math.round(seconds * 60); i > 0 && !condition.getAsBoolean(); i--) {
            frame();
            // next marks each 60 Hz deadline from the start; late frames skip the sleep, so later
            // ones catch up instead of drifting, and sleeps are cut to whole milliseconds.
            next += 16_666_667L;
            long sleep = next - System.nanoTime();
            // An interrupt ends the wait and reports false, whatever the condition.
            if (sleep > 0) try { Thread.sleep(sleep / 1_000_000L); } catch (InterruptedException e) { return false; }
        }
        return condition.getAsBoolean();
    }

    /** Taps the middle of a widget of the layout that the game shows. */
    public void tap(String name) {
        State s = state();
        // The Game screen holds two layouts and the one for the current phase is used, so tap
        // needs a non-null state().
        Layout layout = field(screen(), s.phase == State.Phase.GAME ? "gameLayout" : "menuLayout");
        float[] frame = new float[4];
        float[] b = new float[4];
        layout.frame(frame);
        layout.widgets(widget -> {
            if (name.equals(widget.name())) widget.bounds(b);
        });
        // The layout's y grows upward, hence the 1 - flip to a fraction from the top. A frame of 0
        // to 320 by 0 to 480 with a widget centred at 160, 120 gives 0.5, 0.75.
        tap(((b[0] + b[1]) / 2 - frame[0]) / (frame[1] - frame[0]), 1 - ((b[2] + b[3]) / 2 - frame[2]) / (frame[3] - frame[2]));
    }

    /** A press at (x, y), released three frames later. */
    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y, false);
        // The release is due three draws from now.
        releaseAt = frames + 3;
    }

    /** Sends a touch at fractions of the view from its top left; a held up keeps the last place. */
    public void touch(int action, float x, float y, boolean last) {
        if (last) {
            // With last true, the given x and y are ignored and the previous touch's place is
            // reused, which the timed release from draw relies on.
            x = lastX;
            y = lastY;
        }
        lastX = x;
        lastY = y;
        long now = SystemClock.uptimeMillis();
        // MotionEvent.obtain takes pixels, so the fractions are scaled by the view size; the event
        // is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x * view.getWidth(), y * view.getHeight(), 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private float lastX;
    private float lastY;

    public Object screen() {
        return field(field(activity, "app"), "screen");
    }

    public State state() {
        Object screen = screen();
        // null on the Loading screen or when no screen is set.
        return screen instanceof Game ? (State) field(screen, "state") : null;
    }

    /** What the screen shows, in words, read from the game's own objects. */
    public String look() {
        Object screen = screen();
        State s = state();
        MediaPlayer music = field(activity, "mediaPlayer");
        String around = (music == null ? ", no music" : music.isPlaying()
                ? String.format(", music playing at volume %.2f", shadowOf(music).getLeftVolume()) : ", music paused")
                + (shown == null ? "" : ", over it " + name(shown.intent));
        // Without a Game screen, only the screen's class is named.
        if (s == null) return "screen " + (screen == null ? "none" : screen.getClass().getSimpleName()) + around;
        Application app = field(activity, "app");
        return String.format("screen Game, %s%s, score %d, top score %d, drunk %s height %.2f%s, ropes %.2f %.2f rad, "
                + "psychic %s, help %s, game-over phase %s%s",
                s.phase == State.Phase.GAME ? "run" : "menu", s.gameover ? " after game over" : "",
                s.score.jumps, Math.max(app.loadTopScore(), s.gui.topScore), s.drunk.state, s.drunk.jump,
                s.drunk.recover ? " recovering" : "", s.twins.angle1, s.twins.angle2, s.psychic.state,
                s.help.show ? "shows" : "hidden", s.gameover ? s.gui.phase + " " + s.result.jumps + " jumps" : "none", around);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object object, String name) {
        // Walks from the object's class up through its superclasses, so a private field of a base
        // class is found and the nearest declaration wins. The cast is unchecked, so a wrong T
        // fails only where the caller uses the value.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // No class in the chain declares the name.
        throw new IllegalArgumentException(name);
    }

    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Standard input is read on its own thread into a queue, so the frame loop never blocks;
        // end of input or a read error queues quit, and as a daemon the reader does not keep the
        // JVM alive.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
            } catch (Exception e) {
                // the end of the input quits
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        launch();
        // The reader starts only after launch, so commands act on a running game.
        reader.start();
        System.out.println("started: " + look());
        long waitUntil = 0;
        boolean gameover = false;
        while (true) {
            // During a wait no command is taken but frames go on, and queued commands then run in
            // the order typed.
            String line = System.nanoTime() >= waitUntil ? lines.poll() : null;
            if (line != null && !line.isEmpty()) {
                String[] word = line.split("\\s+");
                if ("quit".equals(word[0])) break;
                else if ("look".equals(word[0])) System.out.println("look: " + look());
                else if ("wait".equals(word[0])) waitUntil = System.nanoTime() + (long) (Float.parseFloat(word[1]) * 1e9);
                else if (word.length == 3 && "tap".equals(word[0])) tap(Float.parseFloat(word[1]), Float.parseFloat(word[2]));
                else if (word.length == 3 && "down".equals(word[0])) touch(MotionEvent.ACTION_DOWN, Float.parseFloat(word[1]), Float.parseFloat(word[2]), false);
                else if (word.length == 3 && "up".equals(word[0])) touch(MotionEvent.ACTION_UP, Float.parseFloat(word[1]), Float.parseFloat(word[2]), false);
                else if ("ok".equals(word[0]) || "back".equals(word[0])) {
                    if (!answer("ok".equals(word[0]) ? Activity.RESULT_OK : Activity.RESULT_CANCELED)) System.out.println("nothing shows over the game");
                }
                else if ("pause".equals(word[0])) leave();
                else if ("resume".equals(word[0])) comeBack();
                else System.out.println("unknown command: " + line);
            }
            // One frame per turn of the loop, paced to real time by until.
            run(1 / 60f);
            State s = state();
            // Game over is reported once, on the turn it first shows with the game back in the
            // menu phase.
            boolean over = s != null && s.gameover && s.phase == State.Phase.MENU;
            if (over && !gameover) System.out.println("game over: " + look());
            gameover = over;
        }
        // quit leaves the game before destroying the activity, so its lifecycle ends in a legal
        // order.
        leave();
        controller.destroy();
        System.out.println("quit");
    }
}
