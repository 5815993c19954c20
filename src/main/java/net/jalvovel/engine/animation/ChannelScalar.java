/*
 * Samples one scalar per frame from a named float attribute of an animation channel, and the
 * subclass chooses how frames are blended. The constructor finds the first FLOAT attribute with
 * the requested name and copies its data. sample then clamps and warps progress before passing it
 * to value.
 */
package net.jalvovel.engine.animation;

import java.nio.ByteBuffer;

import net.jalvovel.engine.Util;
import net.jalvovel.mosaic.Animation;
import net.jalvovel.mosaic.Attribute;
import net.jalvovel.mosaic.AttributeType;

public abstract class ChannelScalar extends ChannelAnimation
{
    private final float[] tmp = new float[4];
    private final float[] values;
    private final int     frames;
    private final int     stride;

    protected ChannelScalar( Animation.Channel channel, ByteBuffer bytes, String name )
    {
        super(channel);
        ByteBuffer[] buffers = channel.attributes( bytes );
        int index = -1;
        for ( int i = 0, n = channel.attributes(); i < n; i++ )
        {
            Attribute attribute = channel.attribute( i );
            if ( attribute.name().equals( name ) && (attribute.type() == AttributeType.FLOAT) )
            {
                index = i;
                break;
            }
        }
        // With no matching attribute, stride stays 0, which sample treats as a constant 0 result.
        if ( index >= 0 )
        {
            Attribute attribute = channel.attribute( index );
            frames = attribute.frames();
            stride = attribute.size();
            values = (float[])Util.array(attribute, buffers[index]);
        }
        else
        {
            stride = 0;
            frames = 0;
            values = new float[0];
        }
    }

    public float sample(float progress)
    {
        if ( stride == 0 )
        {
            return 0;
        }

        // Subclasses put the first component of a stride-sized frame into tmp[0]. tmp is reused
        // across calls, so sampling does not allocate.
        value(warp( Math.max( 0.0f, Math.min( progress, 1.0f ) )), tmp, values, stride, frames );
        return tmp[0];
    }

    protected abstract void value(float progress, float[] coord, float[] values, int stride, int frames);
}
