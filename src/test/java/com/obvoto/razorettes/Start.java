package com.obvoto.razorettes;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.obvoto.razorettes.state.State;

import net.jalvovel.gui.Layout;

/**
 * Starts the game under Robolectric, which stands for Android here, and does the part of the host
 * that Robolectric leaves out: it calls the GL view's renderer about 60 times a second and delivers
 * touches. Commands on standard input: tap X Y, down X Y, up X Y (fractions of the screen from the
 * top left), wait S, look, quit. Tests drive the same host through its methods.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public ActivityController<GameActivity> controller;
    public GameActivity activity;
    public GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private int releaseAt = -1;
    private int frames = 0;
    private long last = 0;

    /** Creates, starts and resumes the activity and hands its renderer a new surface. */
    public Start launch() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        view = field(activity, "view");
        renderer = field(view, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        return this;
    }

    /** One frame: the renderer draws, then the main looper runs what came due meanwhile. */
    public void frame() {
        draw();
        idle();
    }

    public void draw() {
        renderer.onDrawFrame(null);
        if (++frames == releaseAt) touch(MotionEvent.ACTION_UP, 0, 0, true);
    }

    public void idle() {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(last == 0 ? 0 : now - last));
        last = now;
    }

    /** Frames for the given seconds, in real time. */
    public void run(float seconds) {
        until(() -> false, seconds);
    }

    /** Frames in real time until the condition holds, at most for the given seconds. */
    public boolean until(BooleanSupplier condition, float seconds) {
        long next = System.nanoTime();
        for (int i = Math.round(seconds * 60); i > 0 && !condition.getAsBoolean(); i--) {
            frame();
            next += 16_666_667L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) try { Thread.sleep(sleep / 1_000_000L); } catch (InterruptedException e) { return false; }
        }
        return condition.getAsBoolean();
    }

    /** Taps the middle of a widget of the layout that the game shows. */
    public void tap(String name) {
        State s = state();
        Layout layout = field(screen(), s.phase == State.Phase.GAME ? "gameLayout" : "menuLayout");
        float[] frame = new float[4];
        float[] b = new float[4];
        layout.frame(frame);
        layout.widgets(widget -> {
            if (name.equals(widget.name())) widget.bounds(b);
        });
        tap(((b[0] + b[1]) / 2 - frame[0]) / (frame[1] - frame[0]), 1 - ((b[2] + b[3]) / 2 - frame[2]) / (frame[3] - frame[2]));
    }

    /** A press at (x, y), released three frames later. */
    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y, false);
        releaseAt = frames + 3;
    }

    /** Sends a touch at fractions of the view from its top left; a held up keeps the last place. */
    public void touch(int action, float x, float y, boolean last) {
        if (last) {
            x = lastX;
            y = lastY;
        }
        lastX = x;
        lastY = y;
        long now = SystemClock.uptimeMillis();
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
        return screen instanceof Game ? (State) field(screen, "state") : null;
    }

    /** What the screen shows, in words, read from the game's own objects. */
    public String look() {
        Object screen = screen();
        State s = state();
        if (s == null) return "screen " + (screen == null ? "none" : screen.getClass().getSimpleName());
        Application app = field(activity, "app");
        return String.format("screen Game, %s%s, score %d, top score %d, drunk %s height %.2f%s, ropes %.2f %.2f rad, "
                + "game-over phase %s",
                s.phase == State.Phase.GAME ? "run" : "menu", s.gameover ? " after game over" : "",
                s.score.jumps, Math.max(app.loadTopScore(), s.gui.topScore), s.drunk.state, s.drunk.jump,
                s.drunk.recover ? " recovering" : "", s.twins.angle1, s.twins.angle2,
                s.gameover ? s.gui.phase + " " + s.result.jumps + " jumps" : "none");
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object object, String name) {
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
        throw new IllegalArgumentException(name);
    }

    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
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
        reader.start();
        System.out.println("started: " + look());
        long waitUntil = 0;
        boolean gameover = false;
        while (true) {
            String line = System.nanoTime() >= waitUntil ? lines.poll() : null;
            if (line != null && !line.isEmpty()) {
                String[] word = line.split("\\s+");
                if ("quit".equals(word[0])) break;
                else if ("look".equals(word[0])) System.out.println("look: " + look());
                else if ("wait".equals(word[0])) waitUntil = System.nanoTime() + (long) (Float.parseFloat(word[1]) * 1e9);
                else if (word.length == 3 && "tap".equals(word[0])) tap(Float.parseFloat(word[1]), Float.parseFloat(word[2]));
                else if (word.length == 3 && "down".equals(word[0])) touch(MotionEvent.ACTION_DOWN, Float.parseFloat(word[1]), Float.parseFloat(word[2]), false);
                else if (word.length == 3 && "up".equals(word[0])) touch(MotionEvent.ACTION_UP, Float.parseFloat(word[1]), Float.parseFloat(word[2]), false);
                else System.out.println("unknown command: " + line);
            }
            run(1 / 60f);
            State s = state();
            boolean over = s != null && s.gameover && s.phase == State.Phase.MENU;
            if (over && !gameover) System.out.println("game over: " + look());
            gameover = over;
        }
        controller.pause().stop().destroy();
        System.out.println("quit");
    }
}
