/*
 * A loading screen that first loads its own shaders and layout on the spot, then loads the game's
 * gui assets in the background while drawing a title, a guide image and a progress bar. Each
 * update advances the loader and a timer; only when loading has finished and the timer is full
 * does it switch to Game. On a loader error it replaces itself with a new Loading, which retries
 * from the start. initialize creates the shared context, registry and blit in the app's Graphics
 * only if they are missing, so later screens reuse them.
 */
package com.obvoto.razorettes;

import static android.opengl.GLES20.*;

import com.obvoto.razorettes.gfx.Blit;
import com.obvoto.razorettes.gfx.Context;

import net.jalvovel.engine.Registry;
import net.jalvovel.games.Screen;
import net.jalvovel.gui.Layout;
import net.jalvovel.math.Mat4;
import net.jalvovel.res.Loader;

public final class Loading implements Screen {

  /**
   * Seconds the screen stays up at least, even when loading is faster.
   */
  private static final float MIN_LOADING_TIME = 1.0f;

  /**
   * Shared scratch rectangle as left, right, bottom, top, reused for the screen bounds and for
   * each widget's bounds.
   */
  private final float[] bounds = new float[4];
  private final float[] projection = new float[16];
  private final float[] view = new float[16];

  private final Application app;
  private final Loader loader;
  private final Layout layout;

  private float time = 0.0f;
  private float progress = 0.0f;
  private boolean loaded = false;


  public Loading(Application app) {
    this.app = app;

    // Load the loading screen resources.
    Resources res = app.getResources();
    // Loaded synchronously, so the layout below can be read at once.
    Loader loader = res.load("glsl", "core", app.isCensored() ? "loading_censored" : "loading");
    while (!loader.isFinished()) loader.update();
    // On error, the failed loader is kept, so the first update starts a fresh Loading as a retry.
    if (loader.getError() != null) {
      this.loader = loader;
      layout = null;
    } else {
      layout = res.get(app.isCensored() ? "/loading_censored/layout"
      							 : "/loading/layout");

      // The game's assets load on the background executor while this screen draws.
      this.loader = res.loadAsync("gui", "game");
    }
  }

  @Override
  public void initialize() {
    final Resources res = app.getResources();
    Graphics gfx = app.getGraphics();
    // Each part is created only if missing, so returning to this screen keeps the existing ones.
    if (gfx.context == null) gfx.context = new Context();
    if (gfx.registry == null) gfx.registry = new Registry(gfx.context, new Registry.Resources() {
      public <T> T get(String id) {
        return res.get(id);
      }
    });
    if (gfx.blit == null) gfx.blit = new Blit(
      gfx.registry, res.get("/glsl/blit.vert"), res.get("/glsl/blit.frag")
    );
  }

  @Override
  public void update(float dT, int width, int height) {
    // Ignore large time steps.
    if (dT > 1.0f) return;

    Graphics gfx = app.getGraphics();

    // Continue loading; once done, switch to game.
    if (!loaded) {
      if (!loader.isFinished()) loader.update();
      if (loader.getError() != null) {
        // The new Loading repeats the synchronous load in its constructor.
        app.switchScreen(new Loading(app));
        return;
      }
      loaded = loader.isFinished();
      progress = loader.getProgress();
    }

    // Normalised to 0..1: with MIN_LOADING_TIME of 1.0 and dT of 0.016, each frame adds 0.016, so
    // time reaches 1 after about 63 frames.
    time = Math.min(time + dT / MIN_LOADING_TIME, 1.0f);
    if (loaded && time >= 1.0f) {
      app.switchScreen(new Game(app));
      return;
    }

    // Draw loading screen.
    glViewport(0, 0, width, height);
    glClearColor(1f, 1f, 1f, 1f);
    glClear(GL_COLOR_BUFFER_BIT);
    // Fills bounds with the screen's orthographic extent, used for both the projection and the
    // layout.
    Blit.orthographic(bounds, width, height);
    Mat4.ortho(projection, bounds[0], bounds[1], bounds[2], bounds[3], -1.0f, 1.0f);
    layout.resize(bounds[0], bounds[1], bounds[2], bounds[3]);
    gfx.blit.render(new Blit.Widgets() {
      @Override public void render(final Blit.Widget blitWidget) {
        layout.widgets(new Layout.Widgets() {
          @Override public void widget(Layout.Widget widget) {
          	String prefix;
          	if (app.isCensored()) prefix = "/loading_censored/";
          	else prefix = "/loading/";
            if ("title".equals(widget.name())) {
              // Overwrites the shared bounds with this widget's rectangle; the projection was
              // already built from the earlier values.
              widget.bounds(bounds);
              blitWidget.render(prefix + "title", Blit.widgetTransform(view, bounds), null);

            } else if ("guide".equals(widget.name())) {
              widget.bounds(bounds);
              blitWidget.render(prefix + "guide/0", Blit.widgetTransform(view, bounds), null);
            }
          }
        });
      }
    }, projection);

    // Actual progress bar
    final float t = Math.min(progress, time);
    // The bar fills min(progress, time) of its width, so it never runs ahead of the minimum time:
    // progress 0.9 at time 0.4 draws 40%.
    glEnable(GL_SCISSOR_TEST);
    glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
    // Resized in window pixels here because glScissor takes pixel coordinates, unlike the
    // projection space used above.
    layout.resize(0, width, 0, height);
    layout.widgets(new Layout.Widgets() {
      @Override public void widget(Layout.Widget widget) {
        if ("progress".equals(widget.name())) {
          widget.bounds(bounds);
          int x = Math.round(bounds[0]);
          int y = Math.round(bounds[2]);
          int w = Math.round((bounds[1] - bounds[0]) * t);
          int h = Math.round(bounds[3] - bounds[2]);
          // The clear only touches the scissored rectangle, which paints the filled part of the
          // bar black.
          glScissor(x, y, w, h);
          glClear(GL_COLOR_BUFFER_BIT);
        }
      }
    });
    // The scissor box is reset to the full window before the test is turned off.
    glScissor(0, 0, width, height);
    glDisable(GL_SCISSOR_TEST);
  }

  @Override
  public void dispose() {
    // Reset the clear color.
    glClearColor(0f, 0f, 0f, 0f);
  }

}
