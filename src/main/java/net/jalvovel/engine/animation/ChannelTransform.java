/*
 * Turns one animation channel's TRANSLATE, ROTATE and SCALE float attributes into a 4x4 transform
 * at a given progress. The constructor finds and copies the data once. sample then fills position,
 * rotation and scale through the subclass hooks for each attribute that is present. For absent
 * ones it falls back to zero, identity and one, and it combines the three with
 * Mat4.translateRotateScale. The working vectors are per-instance fields reused on every call.
 */
package net.jalvovel.engine.animation;

import java.nio.ByteBuffer;

import net.jalvovel.engine.Util;
import net.jalvovel.math.Mat4;
import net.jalvovel.math.Quat;
import net.jalvovel.math.Vec3;
import net.jalvovel.mosaic.Animation;
import net.jalvovel.mosaic.Attribute;
import net.jalvovel.mosaic.AttributeType;

public abstract class ChannelTransform extends ChannelAnimation
{
    /**
     * Slot 0 holds translation, 1 holds rotation and 2 holds scale. A null slot means the channel
     * had no such attribute.
     */
    private final float[][] values = new float[3][];
    private final int[]     strides = new int[3];
    private final int[]     frames  = new int[3];
    private final float[]   position = new float[4];
    private final float[]   rotation = new float[4];
    private final float[]   scale    = new float[4];

    protected ChannelTransform(Animation.Channel channel, ByteBuffer bytes)
    {
        super(channel);
        ByteBuffer[] buffers = channel.attributes( bytes );
        int[] indices = {-1, -1, -1};
        // Names match without regard to case, and only FLOAT attributes count. Because the loop
        // does not stop at a match, a later attribute with the same name replaces an earlier one.
        for ( int i = 0, n = channel.attributes(); i < n; i++ )
        {
            Attribute attribute = channel.attribute( i );
            if ( attribute.type() == AttributeType.FLOAT )
            {
                switch ( attribute.name().toUpperCase() )
                {
                    case "TRANSLATE":
                        indices[0] = i;
                        break;
                    case "ROTATE":
                        indices[1] = i;
                        break;
                    case "SCALE":
                        indices[2] = i;
                        break;
                }
            }
        }

        for ( int i = 0; i < indices.length; i++ )
        {
            int index = indices[i];
            if ( index >= 0 )
            {
                Attribute attribute = channel.attribute( index );

                frames[i] = attribute.frames();
                strides[i] = attribute.size();
                values[i] = (float[])Util.array(attribute, buffers[index]);
            }
        }
    }

    public float[] sample( float progress, float[] transform )
    {
        // Progress is clamped to 0..1 before warp maps it into the channel's own span.
        float warp = warp( Math.max( 0.0f, Math.min( progress, 1.0f ) ) );

        // first translation
        Vec3.zero(position);
        if ( values[0] != null )
        {
            position(warp, position, values[0], strides[0], frames[0]);
        }

        // then rotation
        Quat.identity(rotation);
        if ( values[1] != null )
        {
            rotation(warp, rotation, values[1], strides[1], frames[1]);
        }

        // then scale
        Vec3.one(scale);
        if ( values[2] != null )
        {
            scale(warp, scale, values[2], strides[2], frames[2]);
        }
        // combine to transform
        return Mat4.translateRotateScale( transform, position, rotation, scale);
    }

    /**
     * Each hook writes one stride-sized frame value into coord from the given attribute data.
     */
    protected abstract void position( float progress, float[] coord, float[] values, int stride, int frames);
    protected abstract void rotation( float progress, float[] coord, float[] values, int stride, int frames);
    protected abstract void scale( float progress, float[] coord, float[] values, int stride, int frames);
}
