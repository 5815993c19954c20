/*
 * Base for channel samplers. warp rescales time into the channel's from..to span, and frame and
 * frames turn a 0..1 value into frame indices.
 */
package net.jalvovel.engine.animation;

import net.jalvovel.mosaic.Animation;

public class ChannelAnimation
{
    private final float offset;
    private final float range;

    protected ChannelAnimation( Animation.Channel channel )
    {
        this.offset = channel.from();
        this.range = channel.to() - offset;
    }

    protected float warp( float t )
    {
        return (t - offset) / range;
    }

    protected static int frame(float progress, int frames)
    {
        return Math.round((frames-1)*progress);
    }

    /**
     * With 5 frames and progress 0.3, f is 1.2, so the indices are 1 and 2 and the result is 0.2.
     */
    protected static float frames(float progress, int frames, int[] indices)
    {
        float f = progress*(frames-1);
        indices[0] = (int)Math.floor(f);
        indices[1] = (int)Math.ceil(f);
        return f-indices[0];
    }
}
