/*
 * Adds weighted per-vertex deltas to vertex coordinate arrays. The constructor copies the delta
 * data for each attribute, one concatenated index list, and each target group's name and length.
 * updater links each target name to a BlendStates entry, and its update copies the current values
 * into weights. apply then adds each group's deltas, scaled by its weight, to the matching
 * coordinate array. weights is one array per instance, so update must run before apply for the
 * current states to take effect.
 */
package net.jalvovel.engine.mesh;

import java.nio.ByteBuffer;

import net.jalvovel.engine.Util;
import net.jalvovel.engine.model.BlendStates;
import net.jalvovel.mosaic.Attribute;
import net.jalvovel.mosaic.IndexGroup;
import net.jalvovel.mosaic.Modifier;

public final class Morph implements VertexModifier
{
    /**
     * coordinates, data and sizes are parallel, one entry per data attribute: its name, its delta
     * array and its components per entry.
     */
    private final String[]  coordinates;
    private final Object[]  data;
    private final int[]     sizes;

    /**
     * indices and the delta entries run in step: group i covers the next counts[i] entries after
     * the groups before it.
     */
    private final Object    indices;
    private final String[]  names;
    private final int[]     counts;
    private final float[]   weights;

    public Morph( String name, int vertices, Modifier modifier, ByteBuffer buffer )
    {
        this.coordinates = new String[modifier.data().attributes()];
        this.data = new Object[modifier.data().attributes()];
        this.sizes = new int[modifier.data().attributes()];
        ByteBuffer[] streams = modifier.data().attributes( modifier.data( buffer ) );
        for ( int i = 0, n = modifier.data().attributes(); i < n; i++ )
        {
            Attribute attr = modifier.data().attribute( i );
            this.coordinates[i] = attr.name();
            this.data[i] = Util.array( attr, streams[i], modifier.data().count(), 0 );
            this.sizes[i] = attr.size();
        }

        ByteBuffer stream = modifier.targets( buffer );
        this.indices = Util.array( modifier.targets().type(), stream, modifier.targets().counts() );

        this.names = new String[modifier.targets().groups()];
        this.counts = new int[this.names.length];
        for ( int i = 0; i < this.names.length; i++ )
        {
            IndexGroup group = modifier.targets().group( i );
            // Target names are qualified with the morph name, so group blink under head becomes
            // head.blink for state lookup.
            this.names[i] = name + "." + group.name();
            this.counts[i] = group.count();
        }
        this.weights = new float[this.names.length];
    }

    public Updater updater( final BlendStates states )
    {
        // map stores the state index plus one, so the default 0 marks a target with no state of
        // that name. Weights of those targets keep their last value, which is initially 0.
        final int[] map = new int[weights.length];

        for ( int i = 0; i < map.length; i++ )
        {
            String name = names[i];
            for ( int j = 0, n = states.values(); j < n; j++ )
            {
                if ( name.equals( states.name( j ) ) )
                {
                    map[i] = j + 1;
                    break;
                }
            }
        }

        return new Updater()
        {
            public void update()
            {
                for ( int i = 0; i < map.length; i++ )
                {
                    int index = map[i]-1;

                    if ( index >= 0 )
                    {
                        weights[i] = states.getValue( index );
                    }
                }
            }
        };
    }

    public boolean affects( String attribute )
    {
        for ( int i = 0; i < coordinates.length; i++ )
        {
            if ( coordinates[i].equals( attribute ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first data attribute named name is applied. The index array type picks a deform
     * overload, and delta data that is not float leaves coordinates unchanged.
     */
    public void apply( String name, float[] coordinates, int dim )
    {
        for ( int i = 0; i < this.coordinates.length; i++ )
        {
            if ( !this.coordinates[i].equals( name ) )
            {
                continue;
            }
            if ( (indices instanceof byte[]) && (data[i] instanceof float[]) )
            {
                deform( dim, coordinates, sizes[i], (float[])data[i], weights, (byte[])indices, counts );
            }
            else
                if ( (indices instanceof short[]) && (data[i] instanceof float[]) )
                {
                    deform( dim, coordinates, sizes[i], (float[])data[i], weights, (short[])indices, counts );
                }
                else
                    if ( (indices instanceof int[]) && (data[i] instanceof float[]) )
                    {
                        deform( dim, coordinates, sizes[i], (float[])data[i], weights, (int[])indices, counts );
                    }
            break;
        }
    }

    /**
     * coordinates holds dim floats per vertex and deltas holds deltaSize floats per entry; only
     * the first min of the two components are added. Groups whose weight magnitude is below 0.0001
     * are skipped, but k still moves past their entries. Example: with counts {2, 1} and weights
     * {0.5, 0}, entries 0 and 1 add half their deltas to vertices indices[0] and indices[1], and
     * entry 2 is skipped.
     */
    private static void deform( int dim, float[] coordinates, int deltaSize, float[] deltas, float[] weights, byte[] indices, int[] counts )
    {
        int size = Math.min( dim, deltaSize );
        for ( int i = 0, k = 0; i < counts.length; i++ )
        {
            float weight = weights[i];
            if ( Math.abs( weight ) < 0.0001f )
            {
                k += counts[i];
                continue;
            }
            for ( int n = k + counts[i]; k < n; k++ )
            {
                // Masking reads the byte as unsigned, so indices reach 0..255.
                int index = indices[k] & 0xff;
                for ( int l = 0; l < size; l++ )
                {
                    coordinates[dim * index + l] += deltas[deltaSize * k + l] * weight;
                }
            }
        }
    }

    private static void deform( int dim, float[] coordinates, int deltaSize, float[] deltas, float[] weights, short[] indices, int[] counts )
    {
        int size = Math.min( dim, deltaSize );
        for ( int i = 0, k = 0; i < counts.length; i++ )
        {
            float weight = weights[i];
            if ( Math.abs( weight ) < 0.0001f )
            {
                k += counts[i];
                continue;
            }
            for ( int n = k + counts[i]; k < n; k++ )
            {
                // Masking reads the short as unsigned, giving 0..65535.
                int index = indices[k] & 0xffff;
                for ( int l = 0; l < size; l++ )
                {
                    coordinates[dim * index + l] += deltas[deltaSize * k + l] * weight;
                }
            }
        }
    }

    /**
     * Same as the byte version, except that indices are used as stored.
     */
    private static void deform( int dim, float[] coordinates, int deltaSize, float[] deltas, float[] weights, int[] indices, int[] counts )
    {
        int size = Math.min( dim, deltaSize );
        for ( int i = 0, k = 0; i < counts.length; i++ )
        {
            float weight = weights[i];
            if ( Math.abs( weight ) < 0.0001f )
            {
                k += counts[i];
                continue;
            }
            for ( int n = k + counts[i]; k < n; k++ )
            {
                int index = indices[k];
                for ( int l = 0; l < size; l++ )
                {
                    coordinates[dim * index + l] += deltas[deltaSize * k + l] * weight;
                }
            }
        }
    }
}
