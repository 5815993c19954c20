package com.obvoto.razorettes;

import com.obvoto.razorettes.gfx.Blit;
import com.obvoto.razorettes.gfx.Blood;
import com.obvoto.razorettes.gfx.Clouds;
import com.obvoto.razorettes.gfx.Context;
import com.obvoto.razorettes.gfx.Depth;
import com.obvoto.razorettes.gfx.DepthNormal;
import com.obvoto.razorettes.gfx.FX;
import com.obvoto.razorettes.gfx.Shading;
import com.obvoto.razorettes.gfx.Sky;
import com.obvoto.razorettes.gfx.postfx.Blur;
import com.obvoto.razorettes.gfx.postfx.SSAO;
import com.obvoto.razorettes.gfx.shadows.Map;
import com.obvoto.razorettes.gfx.shadows.Planar;

import net.jalvovel.engine.Registry;

/**
 * Holds the shared rendering subsystems. Loading.initialize creates context, registry and blit
 * only when they are null, so they carry over between screens.
 */
public final class Graphics {

  /** Painting 2D elements. */
  public Blit blit;

  /** Particle blood system. */
  public Blood blood;

  /** Rendering a sky dome. */
  public Sky sky;

  /** Rendering a clouds dome. */
  public Clouds clouds;

  /** Shading computations dependent on shading mode. **/
  public Shading shading;

  /** Special effects, hud etc. */
  public FX fx;

  /** Computing planar shadows. */
  public Planar planar ;

  /** Computing a shadow map. */
  public Map map;

  /** Computing depth. */
  public Depth depth;

  /** Computing normals and depth. */
  public DepthNormal depthNormal;

  /** Post-processing SSAO computation. */
  public SSAO ssao;

  /** Post-processing Blur computation. */
  public Blur blur;

  /** Engine context. */
  public Context context;

  /** Engine registry. */
  public Registry registry;


  /**
   * Each non-null member is disposed and then nulled, so a second call does nothing and a later
   * initialize can build fresh ones. The context goes last, after the parts built on it: Blit
   * takes the registry, and the registry wraps the context.
   */
  public void dispose() {
    if (blit != null) { blit.dispose(); blit = null; }
    if (blood != null) { blood.dispose(); blood = null; }
    if (sky != null) { sky.dispose(); sky = null; }
    if (clouds != null) { clouds.dispose(); clouds = null; }
    if (shading != null) { shading.dispose(); shading = null; }
    if (fx != null) { fx.dispose(); fx = null; }
    if (planar != null) { planar.dispose(); planar = null; }
    if (map != null) { map.dispose(); map = null; }
    if (depth != null) { depth.dispose(); depth = null; }
    if (depthNormal != null) { depthNormal .dispose(); depthNormal = null; }
    if (ssao != null) { ssao.dispose(); ssao = null; }
    if (blur != null) { blur.dispose(); blur = null; }
    if (context != null) { context.dispose(); context = null; }
    // The registry has no dispose call here; the reference is only dropped.
    if (registry != null) { registry = null; }
  }

}
