/*
 * Copies the components of the nearest frame for translation, rotation and scale without blending.
 * frame rounds, so with 5 frames at progress 0.3 it reads frame 1 starting at values[stride].
 */
package net.jalvovel.engine.animation;

import java.nio.ByteBuffer;

import net.jalvovel.math.Quat;
import net.jalvovel.mosaic.Animation;

public final class ChannelTransformNearest extends ChannelTransform
{
    public ChannelTransformNearest( Animation.Channel channel, ByteBuffer bytes )
    {
        super(channel, bytes);
    }

    protected void position( float progress, float[] coord, float[] values, int stride, int frames )
    {
        int frame = frame( progress, frames );
        for ( int i = 0; i < stride; i++ )
        {
            coord[i] = values[stride*frame+i];
        }
    }

    protected void rotation( float progress, float[] coord, float[] values, int stride, int frames )
    {
        int frame = frame( progress, frames );
        for ( int i = 0; i < stride; i++ )
        {
            coord[i] = values[stride*frame+i];
        }
        // Rotation frames go through calculateW as in the linear variant, so both samplers return
        // rotations in the same form.
        Quat.calculateW(coord);
    }

    protected void scale( float progress, float[] coord, float[] values, int stride, int frames )
    {
        int frame = frame( progress, frames );
        for ( int i = 0; i < stride; i++ )
        {
            coord[i] = values[stride*frame+i];
        }
    }
}
