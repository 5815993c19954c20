/*
 * The one call through which a pass hands the scene its attribute lookup, texture lookup and
 * world-matrix receiver for drawing everything it holds.
 */
package com.obvoto.razorettes.gfx;

import net.jalvovel.engine.Graphics;

/**
 * Something that a pass draws: it renders its entities with the pass's locations, material and
 * transform receiver. world is scratch space for the entities' matrices.
 */
public interface Scene {
    void render(Graphics.Locations locations, Graphics.Material material, Graphics.Transform transform, float[] world);
}
