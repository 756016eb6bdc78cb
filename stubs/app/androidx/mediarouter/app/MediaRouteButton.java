// Stand-in for androidx.mediarouter's MediaRouteButton (androidx.mediarouter, not served): a view of the library's minimum size that draws the remote indicator, the cast icon in the theme's control colour unless one is set; with no receivers to find, a click opens nothing.
package androidx.mediarouter.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {
    private Drawable remoteIndicator;

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
        setClickable(true);
        int min = Math.round(48 * context.getResources().getDisplayMetrics().density);
        setMinimumWidth(min);
        setMinimumHeight(min);
        TypedArray a = context.obtainStyledAttributes(new int[] {androidx.appcompat.R.attr.colorControlNormal});
        setRemoteIndicatorDrawable(new CastIcon(a.getColor(0, 0xFFFFFFFF), context.getResources().getDisplayMetrics().density));
        a.recycle();
    }

    /** The cast icon, 24dp: a screen's outline open at its lower left, where a dot and two waves rise. */
    static final class CastIcon extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int size;

        CastIcon(int color, float density) {
            paint.setColor(color);
            size = Math.round(24 * density);
        }

        @Override
        public void draw(Canvas canvas) {
            float u = getBounds().width() / 24f;
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * u);
            float[] screen = {2 * u, 8 * u, 2 * u, 4 * u, 2 * u, 4 * u, 22 * u, 4 * u, 22 * u, 4 * u, 22 * u, 20 * u, 22 * u, 20 * u, 14 * u, 20 * u};
            canvas.drawLines(screen, paint);
            for (float r : new float[] {7 * u, 11 * u}) {
                canvas.drawArc(new RectF(2 * u - r, 20 * u - r, 2 * u + r, 20 * u + r), 270, 90, false, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            canvas.drawArc(new RectF(-2 * u, 16 * u, 6 * u, 24 * u), 270, 90, true, paint);
            canvas.restore();
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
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
