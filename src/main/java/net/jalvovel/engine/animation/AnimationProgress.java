/*
 * Maps a named state's phase progress into that track's range by linear interpolation. For
 * example, range {0, 0.4, 1}, phase 1 and progress 0.5 give 0.4 + 0.6 × 0.5 = 0.7. An unknown
 * state gives 0.
 */
package net.jalvovel.engine.animation;

import net.jalvovel.mosaic.Animation;

public final class AnimationProgress
{
    private final Animation.Track[] tracks;

    public AnimationProgress( final Animation animation )
    {
        tracks = new Animation.Track[animation.tracks()];
        for ( int i = 0; i < tracks.length; i++ )
        {
            tracks[i] = animation.track( i );
        }
    }

    public float getProgress( String state, int phase, float progress)
    {
        for ( Animation.Track track : tracks )
        {
            if ( state.equals( track.name() ) )
            {
                float start = track.range()[phase];
                return start + (track.range()[phase+1] - start) * progress;
            }
        }
        return 0.0f;
    }
}
