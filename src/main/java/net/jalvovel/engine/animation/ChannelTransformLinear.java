/*
 * Interpolates between the two frames that bracket the progress point: lerp for translation and
 * scale, and slerp followed by normalization for rotation. indices and tmp are scratch fields
 * reused by every call, and tmp holds at most four components per frame.
 */
package net.jalvovel.engine.animation;

import java.nio.ByteBuffer;

import net.jalvovel.math.Quat;
import net.jalvovel.math.Vec3;
import net.jalvovel.mosaic.Animation;

public final class ChannelTransformLinear extends ChannelTransform
{
    private final int[]     indices = new int[2];
    private final float[]   tmp = new float[4];

    public ChannelTransformLinear( Animation.Channel channel, ByteBuffer bytes )
    {
        super(channel, bytes);
    }

    protected void position( float progress, float[] coord, float[] values, int stride, int frames )
    {
        // coord takes the lower frame and tmp the upper one, then lerp blends them in place. At
        // fraction 0.25 the result is three quarters lower frame and one quarter upper frame.
        float fraction = frames( progress, frames, indices );
        for ( int i = 0; i < stride; i++ )
        {
            coord[i] = values[indices[0] * stride + i];
        }
        for ( int i = 0; i < stride; i++ )
        {
            tmp[i] = values[indices[1] * stride + i];
        }
        Vec3.lerp( coord, coord, tmp, fraction );
    }

    protected void rotation( float progress, float[] coord, float[] values, int stride, int frames )
    {
        float fraction = frames( progress, frames, indices );
        for ( int i = 0; i < stride; i++ )
        {
            coord[i] = values[indices[0] * stride + i];
        }
        // Both endpoints go through calculateW before slerp, so they are blended in the same form.
        Quat.calculateW( coord );
        for ( int i = 0; i < stride; i++ )
        {
            tmp[i] = values[indices[1] * stride + i];
        }
        Quat.calculateW( tmp );
        Quat.slerp( coord, coord, tmp, fraction );
        Quat.normalize( coord );
    }

    protected void scale( float progress, float[] coord, float[] values, int stride, int frames )
    {
        float fraction = frames( progress, frames, indices );
        for ( int i = 0; i < stride; i++ )
        {
            coord[i] = values[indices[0] * stride + i];
        }
        for ( int i = 0; i < stride; i++ )
        {
            tmp[i] = values[indices[1] * stride + i];
        }
        Vec3.lerp( coord, coord, tmp, fraction );
    }
}
