// Stand-in for the Cast framework's IntroductoryOverlay (play-services-cast-framework, not served): a one-time full-window hint over the cast button that a tap dismisses.
package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.mediarouter.app.MediaRouteButton;

public interface IntroductoryOverlay {
    void show();

    void remove();

    interface OnOverlayDismissedListener {
        void onOverlayDismissed();
    }

    class Builder {
        private final Activity activity;
        private CharSequence titleText = "";
        private int overlayColor = Color.argb(0xCC, 0, 0, 0);
        private boolean singleTime;
        private OnOverlayDismissedListener listener;

        /**
         * The menu item is ignored, and the next constructor ignores its button too. The overlay
         * covers the whole window with no highlight, unlike the Cast SDK, which highlights the
         * cast button it is anchored to.
         */
        public Builder(Activity activity, MenuItem menuItem) {
            this.activity = activity;
        }

        public Builder(Activity activity, MediaRouteButton mediaRouteButton) {
            this.activity = activity;
        }

        public Builder setTitleText(String titleText) {
            this.titleText = titleText;
            return this;
        }

        public Builder setTitleText(int stringResourceId) {
            this.titleText = activity.getString(stringResourceId);
            return this;
        }

        public Builder setOverlayColor(int colorResourceId) {
            this.overlayColor = ContextCompat.getColor(activity, colorResourceId);
            return this;
        }

        public Builder setSingleTime() {
            this.singleTime = true;
            return this;
        }

        public Builder setOnOverlayDismissedListener(OnOverlayDismissedListener listener) {
            this.listener = listener;
            return this;
        }

        public IntroductoryOverlay build() {
            return new OverlayView(activity, titleText, overlayColor, singleTime, listener);
        }
    }

    /** The overlay: a scrim with the title text, laid over the activity's window. */
    final class OverlayView extends FrameLayout implements IntroductoryOverlay {
        private static final String PREFS = "cast_introductory_overlay";
        private static final String KEY_SHOWN = "shown";

        private final Activity activity;
        private final boolean singleTime;
        private final OnOverlayDismissedListener listener;

        OverlayView(Activity activity, CharSequence title, int color, boolean singleTime, OnOverlayDismissedListener listener) {
            super(activity);
            this.activity = activity;
            this.singleTime = singleTime;
            this.listener = listener;
            setBackgroundColor(color);
            setClickable(true);
            TextView text = new TextView(activity);
            text.setText(title);
            text.setTextColor(Color.WHITE);
            text.setGravity(Gravity.CENTER);
            int textId = activity.getResources().getIdentifier("mr_cast_text_view", "id", activity.getPackageName());
            if (textId != 0) text.setId(textId);
            addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            setOnClickListener(v -> remove());
        }

        @Override
        public void show() {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (singleTime && prefs.getBoolean(KEY_SHOWN, false)) return;
            if (activity.isFinishing() || getParent() != null) return;
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (singleTime) prefs.edit().putBoolean(KEY_SHOWN, true).apply();
        }

        @Override
        public void remove() {
            ViewGroup parent = (ViewGroup) getParent();
            if (parent == null) return;
            parent.removeView(this);
            if (listener != null) listener.onOverlayDismissed();
        }
    }
}
