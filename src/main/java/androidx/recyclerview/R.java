package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int fastScrollEnabled;
        public static final int fastScrollHorizontalThumbDrawable;
        public static final int fastScrollHorizontalTrackDrawable;
        public static final int fastScrollVerticalThumbDrawable;
        public static final int fastScrollVerticalTrackDrawable;
        public static final int layoutManager;
        public static final int recyclerViewStyle;
        public static final int reverseLayout;
        public static final int spanCount;
        public static final int stackFromEnd;

        static {
            fastScrollEnabled = 2130903511;
            fastScrollHorizontalThumbDrawable = 2130903512;
            fastScrollHorizontalTrackDrawable = 2130903513;
            fastScrollVerticalThumbDrawable = 2130903514;
            fastScrollVerticalTrackDrawable = 2130903515;
            layoutManager = 2130903665;
            recyclerViewStyle = 2130903964;
            reverseLayout = 2130903970;
            spanCount = 2130904026;
            stackFromEnd = 2130904037;
        }

        private attr() {
        }
    }

    public static final class dimen {
        public static final int fastscroll_default_thickness;
        public static final int fastscroll_margin;
        public static final int fastscroll_minimum_range;
        public static final int item_touch_helper_max_drag_scroll_per_frame;
        public static final int item_touch_helper_swipe_escape_max_velocity;
        public static final int item_touch_helper_swipe_escape_velocity;

        static {
            fastscroll_default_thickness = 2131099794;
            fastscroll_margin = 2131099795;
            fastscroll_minimum_range = 2131099796;
            item_touch_helper_max_drag_scroll_per_frame = 2131099804;
            item_touch_helper_swipe_escape_max_velocity = 2131099805;
            item_touch_helper_swipe_escape_velocity = 2131099806;
        }

        private dimen() {
        }
    }

    public static final class id {
        public static final int item_touch_helper_previous_elevation = 2131230963;

        private id() {
        }
    }

    public static final class styleable {
        public static final int[] RecyclerView = new int[]{16842948, 16842987, 16842993, 2130903511, 2130903512, 2130903513, 2130903514, 2130903515, 2130903665, 2130903970, 2130904026, 2130904037};
        public static final int RecyclerView_android_clipToPadding = 1;
        public static final int RecyclerView_android_descendantFocusability = 2;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 3;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static final int RecyclerView_layoutManager = 8;
        public static final int RecyclerView_reverseLayout = 9;
        public static final int RecyclerView_spanCount = 10;
        public static final int RecyclerView_stackFromEnd = 11;

        private styleable() {
        }
    }
}
