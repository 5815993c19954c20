/*
 * Checks Input attached to a View under Robolectric by dispatching synthetic MotionEvents to the
 * view. touch gives pointers the ids 0, 1 and so on in the order of their coordinates. Down and up
 * flags stay visible until update, positions read as fractions of the view's size, and a cancel
 * clears every pointer.
 */
package net.jalvovel.games.android;

import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputTest {

    private final View view = new View(RuntimeEnvironment.getApplication());
    private final Input input = new Input(view);

    /** Pointers with ids 0, 1... at the given x, y pairs, in pixels of the 100x100 view. */
    private void touch(int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The event has zero times, meta state and buttons, a precision of 1 and no device, edge
        // flags, source or flags; it is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void eachPressReleaseMoveAndCancelIsSeen() {
        // The view must be laid out at 100x100 before any touch, for pixels to scale to fractions.
        view.layout(0, 0, 100, 100);
        // a press and a release between two frames
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        // A press and release within one frame must both still show before update.
        assertTrue(input.getDown(input.pointer(0)) && input.getUp(input.pointer(0)));
        input.update();
        // two fingers down, the second moves
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // The index of the new pointer goes in the action's high bits.
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 10, 50, 50);
        touch(MotionEvent.ACTION_MOVE, 10, 10, 60, 20);
        // Pointer 1 at 60, 20 reads .6 and .8, so y is measured up from the bottom: 1 - 20 / 100.
        assertArrayEquals(new float[] { .6F, .8F }, input.getPointer(1, new float[2]), 1e-6F);
        // a parent takes the gesture
        touch(MotionEvent.ACTION_CANCEL, 10, 10, 60, 20);
        assertFalse(input.getState(input.pointer(0)) || input.getState(input.pointer(1)));
    }
}
