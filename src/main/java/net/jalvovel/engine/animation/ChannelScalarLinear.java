/*
 * Blends the scalars of the two frames around the progress point. For 5 frames at 0.3, that is
 * frames 1 and 2, weighted 0.8 and 0.2.
 */
package net.jalvovel.engine.animation;

import java.nio.ByteBuffer;

import net.jalvovel.mosaic.Animation;

public final class ChannelScalarLinear extends ChannelScalar
{
    private final int[]     indices = new int[2];

    public ChannelScalarLinear( Animation.Channel channel, ByteBuffer bytes, String name )
    {
        super(channel, bytes, name);
    }

    protected void value( float progress, float[] coord, float[] values, int stride, int frames )
    {
        float fraction = frames( progress, frames, indices );
        float a = values[indices[0] * stride];
        float b = values[indices[1] * stride];
        coord[0] = (1 - fraction) * a + fraction * b;
    }
}
