/*
 * Runs the game screen: the constructor loads GUI layouts, atlases and animation durations and
 * aims the two lights, and initialize builds the shared shader programs and fetches the scene,
 * model and mesh entities, so it must run before update. Each update either draws a looping
 * loading indicator while an ad holds the game paused, or steps the simulation, pushes animation
 * progress from State into the entities, renders the 3D passes and then the GUI, and handles menu
 * taps. State is the shared model: simulate writes it through State.update, and the rendering and
 * input code read it within the same frame.
 */
package com.obvoto.razorettes;

import android.opengl.GLES20;

import com.obvoto.razorettes.gfx.Blit;
import com.obvoto.razorettes.gfx.Blood;
import com.obvoto.razorettes.gfx.Camera;
import com.obvoto.razorettes.gfx.Clouds;
import com.obvoto.razorettes.gfx.Context;
import com.obvoto.razorettes.gfx.Depth;
import com.obvoto.razorettes.gfx.FX;
import com.obvoto.razorettes.gfx.Light;
import com.obvoto.razorettes.gfx.Scene;
import com.obvoto.razorettes.gfx.Shading;
import com.obvoto.razorettes.gfx.Sky;
import com.obvoto.razorettes.gfx.shadows.Map;
import com.obvoto.razorettes.gfx.shadows.Planar;
import com.obvoto.razorettes.state.Gui;
import com.obvoto.razorettes.state.Score;
import com.obvoto.razorettes.state.State;

import net.jalvovel.engine.Animated;
import net.jalvovel.engine.Entity;
import net.jalvovel.engine.MeshEntity;
import net.jalvovel.engine.ModelEntity;
import net.jalvovel.engine.Registry;
import net.jalvovel.engine.SceneEntity;
import net.jalvovel.engine.model.BoneStates;
import net.jalvovel.games.FpsCounter;
import net.jalvovel.games.Input;
import net.jalvovel.games.Screen;
import net.jalvovel.games.Simulation;
import net.jalvovel.gui.Atlas;
import net.jalvovel.gui.Layout;
import net.jalvovel.math.Mat4;
import net.jalvovel.math.Vec3;
import net.jalvovel.math.Vec4;

/**
 * Implements Screen; the entity fields stay null until initialize runs, and update and the render
 * helpers use them without checks.
 */
public class Game implements Screen {
    private final Application app;
    private final State state;
    private final Durations durations;
    private final Layout menuLayout;
    private final Layout gameLayout;
    private final Atlas menuAtlas;
    private final Atlas gameAtlas;

    /**
     * lights is already filled here because Java runs field initializers before the constructor
     * body, even though the declaration comes later in the class.
     */
    public Game(Application app) {
        this.app = app;
        Resources res = app.getResources();
        state = new State();
        durations = new Durations();
        durations.load(res);
        menuLayout = res.get("/gui/menu/layout");
        gameLayout = res.get("/gui/game/layout");
        menuAtlas = res.get("/gui/menu/atlas");
        gameAtlas = res.get("/gui/game/atlas");
        // (0.45, 0.30, -1) has length about 1.137, so it normalizes to about (0.396, 0.264,
        // -0.880); the second light mirrors it in x and y.
        Vec3.normalize(Vec3.set(lights[0].direction, 0.45f, 0.30f, -1f));
        Vec3.normalize(Vec3.set(lights[1].direction, -0.45f, -0.30f, -1f));
        // Only light 0 gets a non-zero fourth shadow component, and only lights[0] is passed to
        // the planar shadow pass in update.
        Vec4.set(lights[0].shadow, 0, 0, 0, 0.25f);
        Vec4.set(lights[1].shadow, 0, 0, 0, 0.00f);
    }

    private SceneEntity yard;
    private SceneEntity twins;
    private ModelEntity drunk;
    private ModelEntity psychic;
    private ModelEntity watcher;
    private MeshEntity fxDrunk;
    private MeshEntity fxPsychic;

    /**
     * Each program is created only when its slot on the shared Graphics holder is null, so a
     * repeated call reuses what exists. The context and registry come first because every program
     * constructor takes the registry. Clouds and FX are separate objects built from the same
     * emissive shader pair.
     */
    @Override
    public void initialize() {
        final Resources res = app.getResources();
        Graphics gfx = app.getGraphics();
        if (gfx.context == null) {
            gfx.context = new Context();
        }
        if (gfx.registry == null) {
            // Adapts the application's Resources to the registry's lookup interface; res is final
            // so the anonymous class can capture it.
            gfx.registry = new Registry(gfx.context, new Registry.Resources() {
                @Override
                public <T> T get(String id) {
                    return res.get(id);
                }
            });
        }
        if (gfx.blit == null) {
            gfx.blit = new Blit(gfx.registry, res.get("/glsl/blit.vert"), res.get("/glsl/blit.frag"));
        }
        if (gfx.blood == null) {
            gfx.blood = new Blood(gfx.registry, res.get("/glsl/blood.vert"), res.get("/glsl/blood.frag"));
        }
        if (gfx.sky == null) {
            gfx.sky = new Sky(gfx.registry, res.get("/glsl/sky.vert"), res.get("/glsl/sky.frag"));
        }
        if (gfx.clouds == null) {
            gfx.clouds = new Clouds(gfx.registry, res.get("/glsl/emissive.vert"), res.get("/glsl/emissive.frag"));
        }
        if (gfx.shading == null) {
            gfx.shading = new Shading(gfx.registry, res.get("/glsl/simple.vert"), res.get("/glsl/simple.frag"));
        }
        if (gfx.fx == null) {
            gfx.fx = new FX(gfx.registry, res.get("/glsl/emissive.vert"), res.get("/glsl/emissive.frag"));
        }
        if (gfx.planar == null) {
            gfx.planar = new Planar(gfx.registry, res.get("/glsl/planar.vert"), res.get("/glsl/planar.frag"));
        }
        if (gfx.map == null) {
            gfx.map = new Map(gfx.registry, res.get("/glsl/shadow.vert"), res.get("/glsl/shadow.frag"));
        }
        if (gfx.depth == null) {
            gfx.depth = new Depth(gfx.registry, res.get("/glsl/depth.vert"), res.get("/glsl/depth.frag"));
        }
        // Entities are fetched after the programs exist, through the same registry, and are
        // reassigned on every call.
        yard = gfx.registry.scene("/game/yard/yard");
        twins = gfx.registry.scene("/game/kids/twins/twins");
        drunk = gfx.registry.model("/game/kids/drunk/drunk");
        psychic = gfx.registry.model("/game/kids/psychic/psychic");
        watcher = gfx.registry.model("/game/kids/watcher/watcher");
        fxDrunk = gfx.registry.mesh("/game/fx/drunk/drunk");
        fxPsychic = gfx.registry.mesh("/game/fx/psychic/psychic");
    }

    /**
     * Filled by layout.frame each GUI pass and read by dropBlood, topIn and botIn as the screen
     * rectangle {minX, maxX, minY, maxY}.
     */
    private final float[] frame = new float[4];
    /**
     * Scratch rectangle shared by the GUI code; scoreLabel and topIn/botIn modify it in place, so
     * every widget must refill it via widget.bounds first.
     */
    private final float[] bounds = new float[4];
    /**
     * Keeps the "hand-bot" widget's rectangle so that "hand-top" can interpolate from it; this
     * needs hand-bot to be visited before hand-top.
     */
    private final float[] bounds2 = new float[4];
    /**
     * Atlas cell returned by getBounds; flip mirrors it in place, so it is re-fetched before each
     * use.
     */
    private final float[] clip = new float[4];
    private final float[] world = Mat4.identity();
    /**
     * Receives the neck bone's global matrix in renderFX.
     */
    private final float[] m = Mat4.identity();
    private final Camera camera = new Camera();
    private final Light[] lights = { new Light(), new Light() };
    /**
     * simulation.update hands time on to simulate through this step callback.
     */
    private final Simulation simulation = new Simulation(new Simulation.Step() {
        @Override
        public void update(float dT) {
            simulate(dT);
        }
    });
    private final FpsCounter fpsCounter = new FpsCounter();
    /**
     * Set while an ad is showing; the ad's completion callback clears it, and until then update
     * only draws the loading squares.
     */
    private boolean pause = false;
    private boolean inGame = false;
    /**
     * Counts rounds that have ended, since the increment only happens on the first update after
     * leaving the GAME phase. adNext starts at 3 and grows by one per ad, so ads appear after the
     * 3rd, 7th and 12th rounds, and so on.
     */
    private int adTick = 0;
    private int adNext = 3;
    /**
     * Loading-indicator progress in [0, 1); reset to 0 when an ad starts so the squares begin
     * empty.
     */
    private float pauseTime = 0f;

    /**
     * Reads whether the first pointer is pressed and lets State advance; on the step where State
     * reports game over it plays the death sound and saves and submits the results.
     */
    private void simulate(float dT) {
        Input input = app.getInput();
        String pointer = input.pointer(0);
        boolean action = input.getState(pointer);
        boolean gameover = state.update(dT, durations, action);
        if (gameover) {
            app.getAudio().playDeath();
            int jumps = state.result.jumps;
            int turns = state.result.turns;
            // Stores the larger of this round's jumps and the previous top score, so a worse round
            // keeps the old record.
            app.saveTopScore(Math.max(jumps, state.gui.topScore));
            app.getRankings().submit(jumps);
            app.getAchievements().submit(jumps, turns);
        }
    }

    /**
     * Draws the yard, twins, drunk, psychic and watcher with the given shader's locations. The
     * shading and depth passes call it with cast false; the planar shadow pass calls it with cast
     * true, and that is the only case in which the "floor" part is skipped. The world parameter
     * shadows the field of the same name and is reset for each entity.
     */
    private void renderScene(net.jalvovel.engine.Graphics.Locations locations, net.jalvovel.engine.Graphics.Material material, net.jalvovel.engine.Graphics.Transform transform, float[] world, boolean cast) {
        int n;

        Mat4.identity(world);
        yard.setTransform(world);
        n = yard.parts();
        for (int i = 0; i < n; i++) {
            // the floor casts no shadow
            if (!cast || !"floor".equals(yard.getPartId(i))) {
                yard.getPartEntity(i).render(locations, material, transform);
            }
        }

        twins.setTransform(world);
        twins.render(locations, material, transform);

        // world still equals identity from the yard step, so the drunk is offset only by its
        // current jump height along z.
        Mat4.translate(world, 0, 0, state.drunk.jump);
        drunk.setTransform(world);
        // In censored mode the drunk is drawn part by part, leaving out every part whose id
        // contains "bottle".
        if (app.isCensored()) {
            n = drunk.parts();
            for (int i = 0; i < n; i++) {
                if (!drunk.getPartId(i).contains("bottle")) {
                    drunk.getPartEntity(i).render(locations, material, transform);
                }
            }
        }
        else {
            drunk.render(locations, material, transform);
        }

        Mat4.identity(world);
        Mat4.translate(world, 0f, 10f, 0f);
        psychic.setTransform(world);
        psychic.render(locations, material, transform);

        Mat4.identity(world);
        // Places the watcher at (-9, -13.5, 0) and turns it about the z axis by the angle State
        // holds.
        Mat4.translate(world, -9f, -13.5f, 0f);
        Mat4.rotate(world, world, state.watcher.rotation, 0, 0, 1);
        watcher.setTransform(world);
        watcher.render(locations, material, transform);
    }

    /**
     * Draws the glowing effects attached to the neck bones of the psychic and the drunk. If no
     * bone name contains ".neck", the effect stays at the base offset alone.
     */
    private void renderFX(net.jalvovel.engine.Graphics.Locations locations, net.jalvovel.engine.Graphics.Material material, net.jalvovel.engine.Graphics.Transform transform, float[] world) {
        if ("attack".equals(state.psychic.state)) {
            Mat4.identity(world);
            // The psychic stands at (0, 10, 0), so the effect sits on the same spot, 0.3 higher in
            // z, before the neck transform is applied.
            Mat4.translate(world, world, 0f, 10f, 0.3f);
            BoneStates skeleton = psychic.skeleton();
            for (int i = 0, n = skeleton.bones(); i < n; i++) {
                if (skeleton.bone(i).contains(".neck")) {
                    skeleton.getGlobal(i, m);
                    Mat4.multiply(world, world, m);
                    break;
                }
            }
            fxPsychic.setTransform(world);
            // Loops the effect twice per unit of state time; for example, time 0.7 gives 1.4 % 1 =
            // 0.4.
            fxPsychic.update((state.psychic.time * 2) % 1f);
            fxPsychic.render(locations, material, transform);
        }

        // Because && binds tighter than ||, this reads: leaning forward, or leaning backward
        // within the first 0.5 of its time, and in either case not recovering.
        if (("lean_forward".equals(state.drunk.state)
                || "lean_backward".equals(state.drunk.state) && state.drunk.time <= 0.5f)
                && !state.drunk.recover) {
            Mat4.identity(world);
            Mat4.translate(world, world, 0f, -0.025f, 1f);
            BoneStates skeleton = drunk.skeleton();
            for (int i = 0, n = skeleton.bones(); i < n; i++) {
                if (skeleton.bone(i).contains(".neck")) {
                    skeleton.getGlobal(i, m);
                    Mat4.multiply(world, world, m);
                    break;
                }
            }
            Mat4.scale(world, world, 0.5f, 0.5f, 0.5f);
            fxDrunk.setTransform(world);
            // Four cycles per unit of time; time 0.3 gives 1.2 % 1 = 0.2.
            fxDrunk.update((state.drunk.time * 4) % 1f);
            fxDrunk.render(locations, material, transform);
        }
    }

    /**
     * Clears to black and then uses scissored clears in grey to fill up to three squares, one more
     * at each quarter of progress. At 1080x1920, size is 180 and the centre is (540, 960), so the
     * squares start at x = 180, 450 and 720, all at y = 870.
     */
    private void drawLoading(float progress, int width, int height) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The grey clear colour stays set after this method returns; update sets its own clear
        // colour before it clears.
        GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1f);
        int size = Math.min(width, height) / 6;
        int cx = width / 2;
        int cy = height / 2;
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        if (progress >= 0.25f) {
            GLES20.glScissor(cx - size * 2, cy - size / 2, size, size);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        if (progress >= 0.50f) {
            GLES20.glScissor(cx - size / 2, cy - size / 2, size, size);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        if (progress >= 0.75f) {
            GLES20.glScissor(cx + size, cy - size / 2, size, size);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        // Resets the scissor to the full viewport before disabling it.
        GLES20.glScissor(0, 0, width, height);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

    /**
     * Runs one frame: the ad bookkeeping comes first, then either the full simulate-and-render
     * path or the loading indicator.
     */
    @Override
    public void update(float dT, int width, int height) {
        fpsCounter.update(dT);

        boolean play = State.Phase.GAME.equals(state.phase);
        // inGame still holds the previous frame's play flag, so this is true only on the first
        // frame after a round ends.
        if (!play && inGame) {
            adTick++;
            if (adTick >= adNext) {
                // The callback clears pause when the ad finishes; pause is raised right after the
                // call.
                app.showAd(new Runnable() {
                    @Override
                    public void run() {
                        pause = false;
                    }
                });
                pause = true;
                adTick = 0;
                adNext += 1;
                pauseTime = 0f;
            }
        }
        inGame = play;

        // While paused, nothing advances: no simulation, no animation updates and no input
        // handling.
        if (!pause) {
            simulation.update(dT);
            Input input = app.getInput();

            // Audio flags are cleared as they are consumed, so each request raised by State plays
            // once.
            if (state.psychic.audio) {
                state.psychic.audio = false;
                app.getAudio().playReverse();
            }
            if (state.drunk.audio) {
                state.drunk.audio = false;
                app.getAudio().playJump();
            }

            // The yard animates on its own clock; every channel receives state.yard.time, whatever
            // its name.
            yard.update(new Animated.Progress() {
                @Override
                public float of(String name) {
                    return state.yard.time;
                }
            });
            drunk.update(new Animated.Progress() {
                // Progress is computed once, when the callback object is created, and returned for
                // every channel name.
                float progress = drunk.getProgress(state.drunk.state, state.drunk.phase, state.drunk.time);
                @Override
                public float of(String name) {
                    return progress;
                }
            });
            float p1 = 0f;
            float p2 = 0f;
            // Takes both twin progress values from the first part whose id contains "twin.1".
            // During a swing with a non-zero phase, two separate clocks drive them; otherwise both
            // share one value. If no such part exists, both stay 0.
            for (int i = 0, n = twins.parts(); i < n; i++) {
                String id = twins.getPartId(i);
                Entity part = twins.getPartEntity(i);
                if (id.contains("twin.1")) {
                    if ("swing".equals(state.twins.state) && state.twins.phase != 0) {
                        p1 = part.getProgress(state.twins.state, state.twins.phase, state.twins.time1);
                        p2 = part.getProgress(state.twins.state, state.twins.phase, state.twins.time2);
                    }
                    else {
                        p1 = part.getProgress(state.twins.state, state.twins.phase, state.twins.time);
                        p2 = p1;
                    }
                    break;
                }
            }
            final float progress1 = p1;
            final float progress2 = p2;
            final Animated.Progress wire1 = new Animated.Progress() {
                @Override
                public float of(String name) {
                    return progress1;
                }
            };
            final Animated.Progress wire2 = new Animated.Progress() {
                @Override
                public float of(String name) {
                    return progress2;
                }
            };
            // On twin 1 the ".R" channels follow the second clock, and on twin 2 the ".L" channels
            // do, so the facing sides of the two twins move together; wire.1 follows the first
            // clock and wire.2 the second.
            final Animated.Progress twin1 = new Animated.Progress() {
                @Override
                public float of(String name) {
                    return (name.contains(".R") ? progress2 : progress1);
                }
            };
            final Animated.Progress twin2 = new Animated.Progress() {
                @Override
                public float of(String name) {
                    return (name.contains(".L") ? progress2 : progress1);
                }
            };
            for (int i = 0, n = twins.parts(); i < n; i++) {
                String id = twins.getPartId(i);
                Entity part = twins.getPartEntity(i);
                if (id.contains("twin.1")) {
                    part.update(twin1);
                }
                else if (id.contains("twin.2")) {
                    part.update(twin2);
                }
                else if (id.contains("wire.1")) {
                    part.update(wire1);
                }
                else if (id.contains("wire.2")) {
                    part.update(wire2);
                }
            }
            psychic.update(new Animated.Progress() {
                float progress = psychic.getProgress(state.psychic.state, state.psychic.phase, state.psychic.time);
                @Override
                public float of(String name) {
                    return progress;
                }
            });
            watcher.update(new Animated.Progress() {
                float progress = watcher.getProgress(state.watcher.state, state.watcher.phase, state.watcher.time);
                @Override
                public float of(String name) {
                    return progress;
                }
            });

            // Fills the camera's projection and view for this viewport size; the 3D passes below
            // use them.
            state.camera.transforms(camera.projection, camera.view, width, height);

            Graphics gfx = app.getGraphics();
            // Draws the 3D passes in order: sky, clouds, the lit scene, emissive effects, the
            // planar shadow, and then optional ambient occlusion.
            GLES20.glViewport(0, 0, width, height);
            GLES20.glClearColor(0.278f, 0.788f, 0.91f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            gfx.sky.render(camera);
            gfx.clouds.render(camera, state.yard.clouds);
            gfx.shading.render(camera, lights, new Scene() {
                @Override
                public void render(net.jalvovel.engine.Graphics.Locations locations, net.jalvovel.engine.Graphics.Material material, net.jalvovel.engine.Graphics.Transform transform, float[] world) {
                    renderScene(locations, material, transform, world, false);
                }
            });
            gfx.fx.render(camera, new Scene() {
                @Override
                public void render(net.jalvovel.engine.Graphics.Locations locations, net.jalvovel.engine.Graphics.Material material, net.jalvovel.engine.Graphics.Transform transform, float[] world) {
                    renderFX(locations, material, transform, world);
                }
            });
            // n is 1, so only lights[0] receives a planar shadow pass.
            for (int i = 0, n = 1; i < n; i++) {
                final Light light = lights[i];
                gfx.planar.render(camera, light, new Scene() {
                    @Override
                    public void render(net.jalvovel.engine.Graphics.Locations locations, net.jalvovel.engine.Graphics.Material material, net.jalvovel.engine.Graphics.Transform transform, float[] world) {
                        renderScene(locations, material, transform, world, true);
                    }
                });
            }
            // initialize creates neither depthNormal nor ssao, so this block runs only when both
            // have been set on the holder elsewhere. It renders depth and normals, computes
            // occlusion from them, blurs it, and blends the result over the frame with a
            // full-screen blit.
            if (gfx.depthNormal != null && gfx.ssao != null) {
                gfx.depthNormal.render(camera, new Scene() {
                    @Override
                    public void render(net.jalvovel.engine.Graphics.Locations locations, net.jalvovel.engine.Graphics.Material material, net.jalvovel.engine.Graphics.Transform transform, float[] world) {
                        renderScene(locations, material, transform, world, false);
                    }
                }, width, height);
                int depth = gfx.depthNormal.getDepthTexture();
                int normal = gfx.depthNormal.getNormalTexture();
                gfx.ssao.render(camera, depth, normal, width, height);
                int occlusion = gfx.ssao.getOcclusionTexture();
                gfx.blur.render(occlusion, width, height);
                int blur = gfx.blur.getBlurTexture();
                Mat4.identity(world);
                // The blurred occlusion texture is bound for the blit and unbound afterwards so
                // later GUI draws do not sample it. The alpha factors ZERO, ONE leave the
                // destination alpha unchanged.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blur);
                gfx.blit.render(new Blit.Widgets() {
                    @Override
                    public void render(Blit.Widget widget) {
                        // multiply the scene by the blurred occlusion
                        GLES20.glBlendFuncSeparate(GLES20.GL_ZERO, GLES20.GL_SRC_COLOR, GLES20.GL_ZERO, GLES20.GL_ONE);
                        widget.render(null, world, null);
                    }
                }, world);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            }

            // The game layout is used during play and the menu layout otherwise; the input code at
            // the end relies on it being the menu layout.
            final Layout layout;
            if (State.Phase.GAME.equals(state.phase)) {
                layout = gameLayout;
            }
            else {
                layout = menuLayout;
            }
            // Replaces the camera's projection with an orthographic one covering the GUI bounds.
            // The 3D passes are already done, and camera.view is still passed to widgetTransform.
            Blit.orthographic(bounds, width, height);
            Mat4.ortho(camera.projection,
                bounds[0], bounds[1],
                bounds[2], bounds[3],
                -1f, 1f);
            layout.resize(
                bounds[0], bounds[1],
                bounds[2], bounds[3]);
            layout.frame(frame);
            // Blood fills in with gui.progress during the first GUI phase and is complete in every
            // later phase.
            if (state.gameover) {
                final float progress;
                if (state.gui.phase.ordinal() == 0) {
                    progress = state.gui.progress;
                }
                else {
                    progress = 1f;
                }
                gfx.blood.render(new Blood.Widgets() {
                    @Override
                    public void render(Blood.Widget gfx) {
                        // Any newly revealed slots are given random rectangles, and drawing then
                        // stops at the first empty slot; the atlas cells "0" to "3" repeat every
                        // four drops.
                        dropBlood(state.gui.blood, frame, progress);
                        for (int i = 0; i < state.gui.blood.length && state.gui.blood[i] != null; i++) {
                            float[] bounds = state.gui.blood[i];
                            menuAtlas.getBounds("blood", Integer.toString(i % 4), clip);
                            gfx.render("/gui/menu/blood", Blit.widgetTransform(camera.view, bounds), clip);
                        }
                    }
                }, camera.projection);
            }
            gfx.blit.render(new Blit.Widgets() {
                @Override
                public void render(Blit.Widget gfx) {
                    layout.widgets(new Layout.Widgets() {
                        @Override
                        public void widget(Layout.Widget widget) {
                            widget.bounds(bounds);
                            // On the game layout, only the score and the help animation are drawn;
                            // other widgets are ignored.
                            if (layout == gameLayout) {
                                if ("score".equals(widget.name())) {
                                    scoreLabel(gfx, gameAtlas, camera.view, bounds, state.score.jumps, state.score, dT);
                                }
                                else if (state.help.show) {
                                    if ("hand-bot".equals(widget.name())) {
                                        Vec4.copy(bounds2, bounds);
                                    }
                                    else if ("hand-top".equals(widget.name())) {
                                        // Moves the hand from the hand-bot rectangle to the
                                        // hand-top rectangle as help.hand goes from 0 to 1.
                                        Vec4.lerp(bounds, bounds2, bounds, state.help.hand);
                                        gameAtlas.getBounds("help", "hand", clip);
                                        gfx.render("/gui/game/help", Blit.widgetTransform(camera.view, bounds), flip(clip));
                                    }
                                    else if ("ripple".equals(widget.name()) && state.help.hand >= 1f) {
                                        // The ripple shows only after the hand arrives; for
                                        // example, ripple 0.5 gives floor(1.5) = 1, which selects
                                        // "ripple1".
                                        int ripple = (int)Math.floor(state.help.ripple * 3f);
                                        gameAtlas.getBounds("help", "ripple" + ripple, clip);
                                        gfx.render("/gui/game/help", Blit.widgetTransform(camera.view, bounds), flip(clip));
                                    }
                                }
                            }
                            else {
                                // The info button is drawn in every menu state. Play and rankings
                                // are hidden during the game-over sequence until phase FOUR,
                                // matching the tap check at the end of update.
                                if ("info".equals(widget.name())) {
                                    gfx.render("/gui/menu/info", Blit.widgetTransform(camera.view, bounds), null);
                                }
                                else if (!state.gameover || state.gui.phase.ordinal() >= Gui.Phase.FOUR.ordinal()) {
                                    if ("play".equals(widget.name())) {
                                        gfx.render("/gui/menu/play", Blit.widgetTransform(camera.view, bounds), null);
                                    }
                                    else if ("rankings".equals(widget.name())) {
                                        gfx.render("/gui/menu/rankings", Blit.widgetTransform(camera.view, bounds), null);
                                    }
                                }
                                if (state.gameover) {
                                    // The "gameover" banner appears from phase ONE and slides in
                                    // from the top during ONE.
                                    if (state.gui.phase.ordinal() >= Gui.Phase.ONE.ordinal() && "gameover".equals(widget.name())) {
                                        if (state.gui.phase == Gui.Phase.ONE) {
                                            topIn(bounds, frame, state.gui.progress);
                                        }
                                        gfx.render("/gui/menu/gameover", Blit.widgetTransform(camera.view, bounds), null);
                                    }
                                    else {
                                        // Every other widget slides in from the bottom during
                                        // phase TWO; botIn shifts the shared bounds before the
                                        // name is checked.
                                        if (state.gui.phase.ordinal() >= Gui.Phase.TWO.ordinal()) {
                                            if (state.gui.phase == Gui.Phase.TWO) {
                                                botIn(bounds, frame, state.gui.progress);
                                            }
                                            if ("results".equals(widget.name())) {
                                                gfx.render("/gui/menu/results", Blit.widgetTransform(camera.view, bounds), null);
                                            }
                                            else if ("top".equals(widget.name())) {
                                                // From phase THREE, the score counts up with
                                                // square-root easing, and the displayed value never
                                                // drops below the stored top score. For example,
                                                // progress 0.25 with a current score of 40 gives 20,
                                                // so a top score of 30 shows 30.
                                                int score = 0;
                                                if (Gui.Phase.THREE.ordinal() <= state.gui.phase.ordinal()) {
                                                    score = (int)Math.round(Math.pow(state.gui.progress, 0.5) * state.gui.currentScore);
                                                }
                                                score = Math.max(score, state.gui.topScore);
                                                scoreLabel(gfx, gameAtlas, camera.view, bounds, score, null, dT);
                                            }
                                            else if (widget.name().startsWith("Num[") && widget.name().endsWith("]")) {
                                                String name = widget.name();
                                                // Integer.parseInt throws if the text between "Num["
                                                // and "]" is not a number.
                                                int index = Integer.parseInt(name.substring(4, name.length() - 1));
                                                // slot 5 holds no trophy
                                                if (index >= 1 && index != 5 && index <= 9) {
                                                    // Maps slots 1–4 to trophies 0–3 and slots 6–9 to
                                                    // 4–7, so Num[7] shows trophy 5.
                                                    index -= (index < 5 ? 1 : 2);
                                                    int progress = app.getAchievements().getProgressIndex(index);
                                                    menuAtlas.getBounds("trophies", Integer.toString(progress), clip);
                                                    gfx.render("/gui/menu/trophies", Blit.widgetTransform(camera.view, bounds), flip(clip));
                                                }
                                                // Returning here ends this widget's handling,
                                                // including Num slots outside the valid range, so
                                                // the "current" check is skipped.
                                                return;
                                            }
                                        }
                                        // The current score shows 0 in phase TWO, counts up with
                                        // the same easing in THREE, and shows the full value after
                                        // that; before phase TWO nothing is drawn.
                                        if ("current".equals(widget.name())) {
                                            if (Gui.Phase.TWO.equals(state.gui.phase)) {
                                                scoreLabel(gfx, gameAtlas, camera.view, bounds, 0, null, dT);
                                            }
                                            else if (Gui.Phase.THREE.equals(state.gui.phase)) {
                                                int c = (int)Math.round(Math.pow(state.gui.progress, 0.5) * state.gui.currentScore);
                                                scoreLabel(gfx, gameAtlas, camera.view, bounds, c, null, dT);
                                            }
                                            else if (Gui.Phase.THREE.ordinal() <= state.gui.phase.ordinal()) {
                                                scoreLabel(gfx, gameAtlas, camera.view, bounds, state.gui.currentScore, null, dT);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }, camera.projection);

            // Taps are handled only outside play; the pointer position is stored in state.pointer,
            // and a release counts only when the menu buttons are live.
            if (!State.Phase.GAME.equals(state.phase)) {
                input.getPointer(0, state.pointer);
                if (input.getUp(input.pointer(0)) && (!state.gameover || state.gui.phase.ordinal() >= Gui.Phase.FOUR.ordinal())) {
                    Layout.Widget widget = layout.pick(state.pointer[0], state.pointer[1]);
                    if (widget != null) {
                        if ("play".equals(widget.name())) {
                            // Restarts using the saved top score, so the result screen compares
                            // against the stored record.
                            state.restart(app.loadTopScore());
                        }
                        if ("rankings".equals(widget.name())) {
                            // Rankings and achievements open only through app.connect, which runs
                            // the callback.
                            app.connect(new Runnable() {
                                @Override
                                public void run() {
                                    app.getRankings().show();
                                }
                            });
                        }
                        if (widget.name().startsWith("Num[") && widget.name().endsWith("]")) {
                            app.connect(new Runnable() {
                                @Override
                                public void run() {
                                    app.getAchievements().show();
                                }
                            });
                        }
                        if ("info".equals(widget.name())) {
                            app.showHelp();
                        }
                    }
                }
            }
        }
        else {
            // While paused, the loading squares cycle through [0, 1) at 0.75 per unit of dT, so
            // one cycle takes about 1.33 units.
            drawLoading(pauseTime, width, height);
            pauseTime = (pauseTime + 0.75f * dT) % 1f;
        }
    }

    /**
     * Draws a number right-aligned in the given rectangle, one atlas digit at a time from right to
     * left, and optionally a burst effect over it. It changes bounds and score.time in place.
     */
    private static void scoreLabel(Blit.Widget widget, Atlas atlas, float[] view, float[] bounds, int jumps, Score score, float dT) {
        float[] clip = new float[4];
        // Makes the first digit box square, with its height as the side, ending at the rectangle's
        // right edge.
        bounds[0] = bounds[1] - (bounds[3] - bounds[2]);
        final float x_max = bounds[1];
        String s = Integer.toString(jumps);
        for (int i = s.length() - 1; i >= 0; i--) {
            atlas.getBounds("digits", Character.toString(s.charAt(i)), clip);
            widget.render("/gui/game/digits", Blit.widgetTransform(view, bounds), flip(clip));
            // Steps left by 0.8 of the height, so neighbouring digits overlap. With the right edge
            // at 100 and height 20, "123" puts the 3 at 80–100, the 2 at 64–84 and the 1 at 48–68.
            bounds[0] -= (bounds[3] - bounds[2]) * 0.8f;
            bounds[1] -= (bounds[3] - bounds[2]) * 0.8f;
        }
        // The left edge of the last digit drawn, one step right of where the loop stopped.
        final float x_min = bounds[0] + (bounds[3] - bounds[2]) * 0.8f;
        // In that example the effect is centred at (48 + 100) / 2 = 74 and spans 74 ± 13, which is
        // 61 to 87.
        if (score != null && score.effect) {
            bounds[1] = (x_min + x_max) * 0.5f;
            bounds[0] = bounds[1];
            bounds[0] -= (bounds[3] - bounds[2]) * 0.65f;
            bounds[1] += (bounds[3] - bounds[2]) * 0.65f;
            // Picks one of four frames; since time advances 2.5 × dT per call, the effect ends
            // after 0.4 units of dT, and the cap keeps the frame at fx3.
            int frame = Math.min((int)Math.floor(score.time * 4), 3);
            atlas.getBounds("digits", "fx" + frame, clip);
            widget.render("/gui/game/digits", Blit.widgetTransform(view, bounds), flip(clip));
            score.time += dT * 2.5f;
            if (score.time >= 1f) {
                score.time = 0f;
                score.effect = false;
            }
        }
    }

    /**
     * Gives random square drops to the slots revealed by progress. It walks down from slot n − 1
     * and stops at the first filled slot, so drops placed earlier keep their positions. For
     * example, 8 slots at progress 0.5 give n = 4.
     */
    private static void dropBlood(float[][] blood, float[] bounds, float progress) {
        int n = Math.round(blood.length * progress);
        for (int i = n - 1; i >= 0 && blood[i] == null; i--) {
            float[] b = new float[] { bounds[0], bounds[0], bounds[2], bounds[2] };
            // The side is up to 0.4 of the frame's larger dimension.
            float s = (float)Math.random() * Math.max(bounds[1] - bounds[0], bounds[3] - bounds[2]) * 0.4f;
            b[1] += s;
            b[3] += s;
            // The offsets keep each drop inside the frame: x ranges from minX to maxX − s, and y
            // likewise.
            float r = (float)Math.random() * (bounds[1] - bounds[0] - s);
            b[0] += r;
            b[1] += r;
            r = (float)Math.random() * (bounds[3] - bounds[2] - s);
            b[2] += r;
            b[3] += r;
            blood[i] = b;
        }
    }

    /**
     * At progress 0, the widget's min-y edge lies on the frame's max-y edge; at 1, the widget is
     * at its layout position; at 0.5, it is halfway.
     */
    private static float[] topIn(float[] bounds, float[] frame, float progress) {
        float dist = (frame[3] - bounds[2]) * (1f - progress);
        bounds[2] += dist;
        bounds[3] += dist;
        return bounds;
    }

    /**
     * At progress 0, the widget's max-y edge lies on the frame's min-y edge, and it moves linearly
     * to its layout position at 1.
     */
    private static float[] botIn(float[] bounds, float[] frame, float progress) {
        float dist = (bounds[3] - frame[2]) * (1f - progress);
        bounds[2] -= dist;
        bounds[3] -= dist;
        return bounds;
    }

    // mirrors the clip rectangle vertically
    private static float[] flip(float[] clip) {
        // Maps a v range [a, b] to [1 − b, 1 − a], so 0.1–0.3 becomes 0.7–0.9; the array is
        // changed in place, and applying it twice restores the range.
        float tmp = clip[2];
        clip[2] = 1f - clip[3];
        clip[3] = 1f - tmp;
        return clip;
    }

    /**
     * Nothing is released here; the programs and registry stay on the application's Graphics
     * holder, which is why initialize checks them for null.
     */
    @Override
    public void dispose() {
    }
}
