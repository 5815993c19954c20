/*
 * Returns the scalar of the nearest frame, so with 5 frames at 0.3 it rounds 1.2 to frame 1 and
 * reads values[stride].
 */
package net.jalvovel.engine.animation;

import java.nio.ByteBuffer;

import net.jalvovel.mosaic.Animation;

public final class ChannelScalarNearest extends ChannelScalar
{
    public ChannelScalarNearest( Animation.Channel channel, ByteBuffer bytes, String name )
    {
        super(channel, bytes, name);
    }

    protected void value( float progress, float[] coord, float[] values, int stride, int frames )
    {
        int frame = frame( progress, frames );

        coord[0] = values[frame * stride];
    }
}
