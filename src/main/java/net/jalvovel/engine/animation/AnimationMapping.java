/*
 * Binds each name supplied by a Uniforms to the channel of one Animation with that name, reading
 * channel data from a shared ByteBuffer. transforms and blends both go through animations, which
 * uses a factory to choose linear or nearest samplers. getProgress hands out an AnimationProgress
 * over the same animation's tracks.
 */
package net.jalvovel.engine.animation;

import java.nio.ByteBuffer;

import net.jalvovel.mosaic.Animation;

public class AnimationMapping
{
    private final Animation    animation;
    private final ByteBuffer   bytes;

    public AnimationMapping( Animation animation, ByteBuffer bytes )
    {
        this.animation = animation;
        this.bytes = bytes;
    }

    /**
     * Builds one ChannelTransform per uniform; linear picks interpolating samplers, otherwise
     * nearest-frame ones.
     */
    public ChannelTransform[] transforms( Uniforms uniforms, final boolean linear)
    {
        return animations( uniforms, new AnimationFactory<ChannelTransform>()
        {
            public ChannelTransform[] newArray( int size )
            {
                return new ChannelTransform[size];
            }

            public ChannelTransform newInstance( Animation.Channel channel, ByteBuffer bytes )
            {
                return linear?new ChannelTransformLinear(channel, bytes):new ChannelTransformNearest(channel,bytes);
            }
        } );
    }

    /**
     * Same as transforms, but each sampler reads the channel's float attribute named MORPH as one
     * scalar.
     */
    public ChannelScalar[] blends( Uniforms uniforms, final boolean linear)
    {
        return animations( uniforms, new AnimationFactory<ChannelScalar>()
        {
            public ChannelScalar[] newArray( int size )
            {
                return new ChannelScalar[size];
            }

            public ChannelScalar newInstance( Animation.Channel channel, ByteBuffer bytes )
            {
                return linear?new ChannelScalarLinear(channel,bytes,"MORPH"):new ChannelScalarNearest(channel, bytes,"MORPH");
            }
        } );
    }

    /**
     * Result index i corresponds to uniforms.name(i). A slot with no channel of that name stays
     * null, and when several channels share a name the first wins. The factory creates the array
     * because Java cannot create a generic T[] directly.
     */
    private <T extends ChannelAnimation> T[] animations( Uniforms uniforms, AnimationFactory<T> factory )
    {
        T[] animations = factory.newArray( uniforms.count() );
        // buffers[j] is the slice for channel(j), so both are indexed with the same j.
        ByteBuffer[] buffers = animation.channels( bytes );
        for ( int i = 0; i < animations.length; i++ )
        {
            String name = uniforms.name( i );
            for ( int j = 0, m = animation.channels(); j < m; j++ )
            {
                Animation.Channel channel = animation.channel( j );
                if ( name.equals( channel.name() ) )
                {
                    animations[i] = factory.newInstance( channel, buffers[j] );
                    break;
                }
            }
        }
        return animations;
    }

    public AnimationProgress getProgress()
    {
        return new AnimationProgress(animation);
    }

    private static interface AnimationFactory<T>
    {
        T[] newArray( int size );

        T newInstance( Animation.Channel channel, ByteBuffer bytes );
    }

    public static interface Uniforms
    {
        int count();

        String name( int index );
    }
}
