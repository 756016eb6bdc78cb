// Stand-in for the resource class of androidx.mediarouter (not served): the button style attribute and MediaRouteButton's styleable, made of framework attributes (index 2 is the remote indicator drawable); no style is set, so nothing is read from a theme.
package androidx.mediarouter;

public final class R {
    private R() {}

    public static final class attr {
        /** No theme attribute: obtainStyledAttributes then reads no default style. */
        public static final int mediaRouteButtonStyle = 0;

        private attr() {}
    }

    public static final class styleable {
        /** minWidth, minHeight and the remote indicator drawable, in ascending id order. */
        public static final int[] MediaRouteButton = {
                android.R.attr.minWidth,
                android.R.attr.minHeight,
                android.R.attr.drawable,
        };

        private styleable() {}
    }
}
