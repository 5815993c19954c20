/*
 * Tests Layout, read from a JSON list of nested widgets: pick gives the path of the last widget
 * over a point, and resize lays all the widgets out again.
 */
package net.jalvovel.gui;

import static org.junit.Assert.*;

import org.junit.Test;

public class LayoutTest {

    private final Layout layout = Layout.fromJson("[{'name': 'menu', 'size': [0.5, 1], 'children': ["
            + " {'name': 'play', 'size': [1, 0.5], 'expand': 'MIN'},"
            + " {'name': 'wide', 'size': [1, 0.25], 'position': [0, 0.2]}]},"
            + " {'name': 'badge', 'size': [0.25, 0.25], 'position': [0.4, -0.8], 'pivot': [1, -1]}]");

    private String at(float x, float y) {
        Layout.Widget widget = layout.pick(x, y);
        return widget != null ? widget.path() : null;
    }

    @Test
    public void aPickFindsTheLastWidgetUnderThePoint() {
        assertEquals("/menu/wide", at(.5F, .5F));
        assertEquals("/menu/play", at(.5F, .45F));
        assertEquals("/menu", at(.5F, .05F));
        // the pivot puts the badge's bottom right corner at its position
        assertEquals("/badge", at(.55F, .3F));
        assertNull(at(.1F, .5F));
    }

    @Test
    public void aResizeLaysTheWidgetsOutAgainInTheNewFrame() {
        assertEquals("/menu/play", at(.5F, .4F));
        // The numbers fit pick taking fractions of this 2 by 4 frame and bounds giving frame
        // units: .45 of 4 is 1.8, inside play's 1.75 to 2.25, while .4 of 4, 1.6, is not.
        layout.resize(0F, 2F, 0F, 4F);
        assertEquals("/menu", at(.5F, .4F));
        assertEquals("/menu/play", at(.5F, .45F));
        float[] bounds = new float[4];
        layout.pick(.5F, .45F).bounds(bounds);
        assertArrayEquals(new float[] { .5F, 1.5F, 1.75F, 2.25F }, bounds, 1e-6F);
    }

}
