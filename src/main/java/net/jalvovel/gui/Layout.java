/*
 * Lays out a tree of widgets, read from JSON, as rectangles inside a frame, with every bounds
 * array ordered as min x, max x, min y, max y. fromJson parses the widget array recursively into
 * WidgetDefinition trees, and set flattens them breadth-first into WidgetInfo entries so that each
 * parent comes before its children. resize stores the frame and recomputes every entry from its
 * parent's already updated bounds, using the Fill rules to turn relative sizes and insets into
 * lengths. widgets and pick only read these cached bounds, so they reflect the last resize.
 */
package net.jalvovel.gui;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Layout {
    /**
     * Read-only view of a laid-out widget handed to callers through widgets and pick.
     */
    public interface Widget {
        String name();

        /**
         * Absolute path to the widget, looks like: "/Root Widget/Child Widget/This Widget".
         */
        String path();

        int depth();

        /**
         * Copies four values, min x, max x, min y, max y, into the caller's array, which must hold
         * at least four.
         */
        void bounds(float[] bounds);
    }

    /**
     * Callback that widgets invokes once per widget, parents before children.
     */
    public interface Widgets {
        void widget(Widget widget);
    }

    /**
     * Each rule turns the parent's size (outer, width then height) and the widget's relative size
     * (inner) into two scale factors, x then y, that update multiplies by the widget size or
     * insets.
     */
    enum Fill {
        STRETCH {
            float[] stretch(float[] outer, float[] inner) {
                return new float[]{outer[0], outer[1]};
            }
        }, HORIZONTAL {
            float[] stretch(float[] outer, float[] inner) {
                return new float[]{outer[0], outer[0]};
            }
        }, VERTICAL {
            float[] stretch(float[] outer, float[] inner) {
                return new float[]{outer[1], outer[1]};
            }
        }, MIN {
            float[] stretch(float[] outer, float[] inner) {
                float v = Math.min(outer[0], outer[1]);
                return new float[]{v, v};
            }
        }, MAX {
            float[] stretch(float[] outer, float[] inner) {
                float v = Math.max(outer[0], outer[1]);
                return new float[]{v, v};
            }
        }, SPAN {
            // Uses the outer width when the widget's aspect ratio is at least the parent's, else
            // the outer height; for outer 4x2 and inner 1x1 the ratios are 1 and 2, so f is 2 and
            // the widget becomes 2x2.
            float[] stretch(float[] outer, float[] inner) {
                float iRatio = inner[0] / inner[1];
                float oRatio = outer[0] / outer[1];
                float f = iRatio >= oRatio ? outer[0] : outer[1];
                return new float[]{f, f};
            }
        }, ZOOM {
            // Picks the opposite side to SPAN; for outer 4x2 and inner 1x1 f is 4 and the widget
            // becomes 4x4, overflowing the parent's height.
            float[] stretch(float[] outer, float[] inner) {
                float iRatio = inner[0] / inner[1];
                float oRatio = outer[0] / outer[1];
                float f = iRatio >= oRatio ? outer[1] : outer[0];
                return new float[]{f, f};
            }
        }, BEST_FIT {
            float[] stretch(float[] outer, float[] inner) {
                float iRatio = inner[0] / inner[1];
                float oRatio = outer[0] / outer[1];
                float v;
                // Splits on whether the widget is landscape or portrait; in each branch one ratio
                // comparison selects an outer side directly, while the other scales the opposite
                // outer side by the widget's aspect ratio.
                if (inner[0] >= inner[1]) {
                    v = iRatio >= oRatio ? outer[0] : (outer[1] * inner[0] / inner[1]);
                } else {
                    v = iRatio >= oRatio ? (outer[0] * inner[1] / inner[0]) : (outer[1]);
                }
                return new float[]{v, v};
            }
        };

        abstract float[] stretch(float[] outer, float[] inner);
    }

    /**
     * Parsed, immutable-after-load description of one widget; size defaults to 1x1 with STRETCH,
     * which with zero position, pivot and insets fills the parent exactly.
     */
    static final class WidgetDefinition {
        private final String name;
        private final String path;
        final WidgetDefinition parent;
        final WidgetDefinition[] children;
        final float[] position = new float[2];
        final float[] pivot = new float[2];
        final float[] size = new float[]{1.0f, 1.0f};
        final Fill[] expand = new Fill[]{Fill.STRETCH, Fill.STRETCH};
        final float[] insets = new float[4];
        final Fill[] shrink = new Fill[]{Fill.STRETCH, Fill.STRETCH, Fill.STRETCH, Fill.STRETCH};

        public WidgetDefinition(String name, WidgetDefinition parent, int children) {
            this.name = name;
            this.parent = parent;
            this.children = new WidgetDefinition[children];
            // Builds the path by prepending each ancestor's name, so the parent chain must be
            // complete when the constructor runs.
            String path = "/" + name;
            while (parent != null) {
                path = "/" + parent.name + path;
                parent = parent.parent;
            }
            this.path = path;
        }
    }

    /**
     * Layout-time state for one definition; its bounds are rewritten by update on every resize.
     */
    static final class WidgetInfo implements Widget {
        public final WidgetDefinition widget;
        public final WidgetInfo parent;
        public final String path;
        public final int depth;
        public final float[] bounds = new float[4];

        public WidgetInfo(WidgetDefinition widget, WidgetInfo parent) {
            this.widget = widget;
            this.parent = parent;
            // Roots start at depth 0 and an empty path; a widget with an empty name adds no path
            // segment but still adds one level of depth.
            String path = "";
            int depth = -1;
            if (parent != null) {
                path = parent.path;
                depth = parent.depth;
            }
            if (widget.name.length() > 0) {
                path = path + "/" + widget.name;
            }
            ++depth;
            this.path = path;
            this.depth = depth;
        }

        @Override
        public String name() {
            return widget.name;
        }

        @Override
        public String path() {
            return path;
        }

        @Override
        public int depth() {
            return depth;
        }

        @Override
        public void bounds(float[] bounds) {
            System.arraycopy(this.bounds, 0, bounds, 0, 4);
        }

        private void bounds(float[] pivot, float[] position, float[] offset, float[] size, float[] fill) {
            // Pivot -1, 0 and 1 give the unit extents [0, 1], [-0.5, 0.5] and [-1, 0] around the
            // anchor point, so the pivot chooses which part of the widget sits on that point.
            bounds[0] = -0.5f * (pivot[0] + 1.0f);
            bounds[1] = (1.0f - pivot[0]) * 0.5f;
            bounds[2] = -0.5f * (pivot[1] + 1.0f);
            bounds[3] = (1.0f - pivot[1]) * 0.5f;
            // Position -1 to 1 maps to 0 to 1 of the inner size, measured from the inner min
            // corner in offset.
            float pos_x = offset[0] + (position[0] * 0.5f + 0.5f) * size[0];
            float pos_y = offset[1] + (position[1] * 0.5f + 0.5f) * size[1];
            // Scales the unit extent by the widget's lengths and moves it to the anchor; with the
            // default values and a parent of -1..1 the extent is [-0.5, 0.5], the length 2 and the
            // anchor 0, giving -1..1.
            bounds[0] = bounds[0] * fill[0] + pos_x;
            bounds[1] = bounds[1] * fill[0] + pos_x;
            bounds[2] = bounds[2] * fill[1] + pos_y;
            bounds[3] = bounds[3] * fill[1] + pos_y;
        }

        /**
         * @param bounds parent bounds.
         */
        void update(final float[] bounds) {
            // Parent width and height, used as the outer size for every Fill rule below.
            float[] size = new float[]{
                    bounds[1] - bounds[0],
                    bounds[3] - bounds[2]
            };
            // Widget lengths before insets: relative size times the expand rule's factor for each
            // axis.
            float[] expand = new float[]{
                    widget.size[0] * widget.expand[0].stretch(size, widget.size)[0],
                    widget.size[1] * widget.expand[1].stretch(size, widget.size)[1],
            };
            // Horizontal insets take the x factor and vertical insets the y factor of their own
            // shrink rules; with inset 0.1, STRETCH and a parent 2 wide each side shrinks by 0.2.
            float shrink_min_x = widget.insets[0] * widget.shrink[0].stretch(size, widget.size)[0];
            float shrink_max_x = widget.insets[1] * widget.shrink[1].stretch(size, widget.size)[0];
            float shrink_min_y = widget.insets[2] * widget.shrink[2].stretch(size, widget.size)[1];
            float shrink_max_y = widget.insets[3] * widget.shrink[3].stretch(size, widget.size)[1];
            // Insets come off the widget's own lengths as well as the parent area, so a default
            // widget with 0.1 insets in -1..1 ends at -0.8..0.8.
            expand[0] -= (shrink_min_x + shrink_max_x);
            expand[1] -= (shrink_min_y + shrink_max_y);
            float bounds_min_x = bounds[0] + shrink_min_x;
            float bounds_max_x = bounds[1] - shrink_max_x;
            float bounds_min_y = bounds[2] + shrink_min_y;
            float bounds_max_y = bounds[3] - shrink_max_y;
            size[0] = bounds_max_x - bounds_min_x;
            size[1] = bounds_max_y - bounds_min_y;
            float[] origin = new float[]{
                    bounds_min_x,
                    bounds_min_y
            };
            // Origin and size now describe the parent area minus insets, which is where position
            // places the anchor.
            bounds(widget.pivot, widget.position, origin, size, expand);
        }
    }

    /**
     * Frame bounds; the default -1..1 square is used until resize is called.
     */
    private float[] bounds = new float[]{-1.0f, 1.0f, -1.0f, 1.0f};
    private WidgetDefinition[] widgets = new WidgetDefinition[0];
    private WidgetInfo[] infos = new WidgetInfo[0];

    private Layout(WidgetDefinition... widgets) {
        set(widgets);
    }

    private void set(WidgetDefinition... widgets) {
        // Clones the root array so later changes to the caller's array do not alter the layout.
        this.widgets = widgets.clone();
        ArrayList<WidgetInfo> infoList = new ArrayList<WidgetInfo>();
        LinkedList<WidgetInfo> tmp = new LinkedList<WidgetInfo>();
        for (WidgetDefinition w : this.widgets) {
            WidgetInfo info = new WidgetInfo(w, null);
            infoList.add(info);
            tmp.add(info);
        }
        // Breadth-first walk: appending children to the queue tail puts every parent in infoList
        // before its children, which resize relies on.
        while (!tmp.isEmpty()) {
            WidgetInfo info = tmp.pollFirst();
            for (WidgetDefinition w : info.widget.children) {
                WidgetInfo child = new WidgetInfo(w, info);
                infoList.add(child);
                tmp.add(child);
            }
        }
        // Recomputes all bounds immediately so a new layout is usable without an explicit resize.
        infos = infoList.toArray(infos);
        resize(bounds);
    }

    /**
     * Takes at least four values in the order min x, max x, min y, max y.
     */
    public void resize(float... bounds) {
        this.bounds[0] = bounds[0];
        this.bounds[1] = bounds[1];
        this.bounds[2] = bounds[2];
        this.bounds[3] = bounds[3];
        // Works in a single pass only because infos is in breadth-first order, so each parent's
        // bounds are already current when its children read them.
        for (WidgetInfo info : infos) {
            info.update(info.parent != null ? info.parent.bounds : this.bounds);
        }
    }

    public void frame(float[] bounds) {
        System.arraycopy(this.bounds, 0, bounds, 0, 4);
    }

    /**
     * Visits in breadth-first order: roots first, then each level in turn.
     */
    public void widgets(Widgets widgets) {
        for (WidgetInfo info : infos) {
            widgets.widget(info);
        }
    }

    /**
     * Pick the last widget that contains the position within its bounds.
     *
     * @param position normalized position.
     * @return the last widget that contains the position or null if position is not within any widget.
     */
    public Widget pick(float... position) {
        // Maps a 0..1 position into the frame; 0.5, 0.5 in the default frame gives 0, 0.
        float x = bounds[0] + position[0] * (bounds[1] - bounds[0]);
        float y = bounds[2] + position[1] * (bounds[3] - bounds[2]);
        // Scans backwards so later entries, which are deeper or later siblings, win over the
        // widgets that contain them; edges count as inside.
        for (int i = infos.length - 1; i >= 0; --i) {
            WidgetInfo info = infos[i];
            if (x >= info.bounds[0] && x <= info.bounds[1] && y >= info.bounds[2] && y <= info.bounds[3]) {
                return info;
            }
        }
        return null;
    }

    /**
     * Parse layout definition in json format and create a new layout.
     *
     * @param json the json definition.
     * @return new layout with the information from the definition.
     */
    public static Layout fromJson(String json) {
        return new Layout(jsonWidgets(json));
    }

    /**
     * Top-level JSON must be an array of widget objects; parse errors are rethrown unchecked.
     */
    private static WidgetDefinition[] jsonWidgets(String json) {
        try {
            JSONArray jWidgets = new JSONArray(json);
            WidgetDefinition[] widgets = new WidgetDefinition[jWidgets.length()];
            for (int i = 0; i < widgets.length; ++i) {
                widgets[i] = jsonWidget(jWidgets.getJSONObject(i), null);
            }
            return widgets;
        } catch (JSONException jsonE) {
            throw new RuntimeException(jsonE);
        }
    }

    private static WidgetDefinition jsonWidget(JSONObject jWidget, WidgetDefinition parent) throws JSONException {
        // name is required, and a missing one raises JSONException, which jsonWidgets wraps.
        String name = jWidget.getString("name");
        JSONArray children = jWidget.optJSONArray("children");
        WidgetDefinition widget = new WidgetDefinition(name, parent, children != null ? children.length() : 0);
        JSONArray position = jWidget.optJSONArray("position");
        // Array entries that are missing or not numbers keep the defaults already in the
        // definition.
        if (position != null) {
            widget.position[0] = (float) position.optDouble(0, widget.position[0]);
            widget.position[1] = (float) position.optDouble(1, widget.position[1]);
        }
        JSONArray pivot = jWidget.optJSONArray("pivot");
        if (pivot != null) {
            widget.pivot[0] = (float) pivot.optDouble(0, widget.pivot[0]);
            widget.pivot[1] = (float) pivot.optDouble(1, widget.pivot[1]);
        }
        JSONArray size = jWidget.optJSONArray("size");
        if (size != null) {
            widget.size[0] = (float) size.optDouble(0, widget.size[0]);
            widget.size[1] = (float) size.optDouble(1, widget.size[1]);
        }
        // Accepts either an array with one name per axis or a single name applied to both axes; an
        // unknown name makes Fill.valueOf throw IllegalArgumentException.
        JSONArray fillArray = jWidget.optJSONArray("expand");
        if (fillArray != null) {
            widget.expand[0] = Fill.valueOf(fillArray.optString(0, widget.expand[0].name()));
            widget.expand[1] = Fill.valueOf(fillArray.optString(1, widget.expand[1].name()));
        } else {
            widget.expand[0] = Fill.valueOf(jWidget.optString("expand", widget.expand[0].name()));
            widget.expand[1] = Fill.valueOf(jWidget.optString("expand", widget.expand[1].name()));
        }
        JSONArray insetsArray = jWidget.optJSONArray("insets");
        if (insetsArray != null) {
            // Indexes wrap modulo the array length, so one value sets all four insets and two
            // values [a, b] give a, b, a, b.
            int n = insetsArray.length();
            widget.insets[0] = (float) insetsArray.optDouble(0 % n, widget.insets[0]);
            widget.insets[1] = (float) insetsArray.optDouble(1 % n, widget.insets[1]);
            widget.insets[2] = (float) insetsArray.optDouble(2 % n, widget.insets[2]);
            widget.insets[3] = (float) insetsArray.optDouble(3 % n, widget.insets[3]);
        } else {
            // A single number applies the same inset to all four sides.
            widget.insets[0] = (float) jWidget.optDouble("insets", widget.insets[0]);
            widget.insets[1] = (float) jWidget.optDouble("insets", widget.insets[1]);
            widget.insets[2] = (float) jWidget.optDouble("insets", widget.insets[2]);
            widget.insets[3] = (float) jWidget.optDouble("insets", widget.insets[3]);
        }
        JSONArray shrinkArray = jWidget.optJSONArray("shrink");
        if (shrinkArray != null) {
            int n = shrinkArray.length();
            // Shrink rules wrap the same way as insets, pairing with min x, max x, min y, max y.
            widget.shrink[0] = Fill.valueOf(shrinkArray.optString(0 % n, widget.shrink[0].name()));
            widget.shrink[1] = Fill.valueOf(shrinkArray.optString(1 % n, widget.shrink[1].name()));
            widget.shrink[2] = Fill.valueOf(shrinkArray.optString(2 % n, widget.shrink[2].name()));
            widget.shrink[3] = Fill.valueOf(shrinkArray.optString(3 % n, widget.shrink[3].name()));
        } else {
            widget.shrink[0] = Fill.valueOf(jWidget.optString("shrink", widget.shrink[0].name()));
            widget.shrink[1] = Fill.valueOf(jWidget.optString("shrink", widget.shrink[1].name()));
            widget.shrink[2] = Fill.valueOf(jWidget.optString("shrink", widget.shrink[2].name()));
            widget.shrink[3] = Fill.valueOf(jWidget.optString("shrink", widget.shrink[3].name()));
        }
        // Recurses with this widget as parent, so each child's path is built from the complete
        // chain above it.
        if (children != null) {
            for (int i = 0, n = children.length(); i < n; ++i) {
                widget.children[i] = jsonWidget(children.getJSONObject(i), widget);
            }
        }
        return widget;
    }
}
