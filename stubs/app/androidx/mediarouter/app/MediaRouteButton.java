// Stand-in for androidx.mediarouter's MediaRouteButton (androidx.mediarouter, not served): a view of the library's minimum size that draws the remote indicator, a plain disc in the theme's control colour unless one is set; with no receivers to find, a click opens nothing.
package androidx.mediarouter.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {
    private Drawable remoteIndicator;

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        // Passes 0 as the default style attribute, where the library's two-argument constructor
        // passes its mediaRouteButtonStyle attribute.
        this(context, attrs, 0);
    }

    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
        setClickable(true);
        int min = Math.round(48 * context.getResources().getDisplayMetrics().density);
        setMinimumWidth(min);
        setMinimumHeight(min);
        // Only colorControlNormal is read, from the theme; attrs from XML are never matched
        // against the MediaRouteButton styleable, so a drawable or minimum size set there is
        // ignored, unlike the library.
        TypedArray a = context.obtainStyledAttributes(new int[] {androidx.appcompat.R.attr.colorControlNormal});
        // the library's cast icon is its own art: a plain 24dp disc in the theme's control colour stands for it
        GradientDrawable icon = new GradientDrawable();
        icon.setShape(GradientDrawable.OVAL);
        icon.setColor(a.getColor(0, 0xFFFFFFFF));
        icon.setSize(min / 2, min / 2);
        a.recycle();
        setRemoteIndicatorDrawable(icon);
        setContentDescription("Cast");
    }


    public Drawable getRemoteIndicatorDrawable() {
        return remoteIndicator;
    }

    public void setRemoteIndicatorDrawable(Drawable drawable) {
        if (remoteIndicator != null) remoteIndicator.setCallback(null);
        remoteIndicator = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
            drawable.setState(getDrawableState());
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || who == remoteIndicator;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (remoteIndicator != null && remoteIndicator.isStateful()) {
            remoteIndicator.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = remoteIndicator == null ? 0 : remoteIndicator.getIntrinsicWidth();
        int h = remoteIndicator == null ? 0 : remoteIndicator.getIntrinsicHeight();
        w = Math.max(getSuggestedMinimumWidth(), w + getPaddingLeft() + getPaddingRight());
        h = Math.max(getSuggestedMinimumHeight(), h + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (remoteIndicator == null) return;
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();
        int w = Math.min(remoteIndicator.getIntrinsicWidth() > 0 ? remoteIndicator.getIntrinsicWidth() : right - left, right - left);
        int h = Math.min(remoteIndicator.getIntrinsicHeight() > 0 ? remoteIndicator.getIntrinsicHeight() : bottom - top, bottom - top);
        int l = left + (right - left - w) / 2;
        int t = top + (bottom - top - h) / 2;
        remoteIndicator.setBounds(l, t, l + w, t + h);
        remoteIndicator.draw(canvas);
    }
}
