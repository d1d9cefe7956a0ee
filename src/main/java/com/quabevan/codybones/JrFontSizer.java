package com.quabevan.codybones;

import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Finds the largest font size at which a test string fits a container: its width, and its
 * height too when fitHeight is set.
 */
public class JrFontSizer {
    static final float DEF_MinSizePx = 2;
    static final float DEF_MaxSizePx = 1000;

    String testString = "";
    boolean flag_fitHeight = false;
    int containerWidth = 0;
    int containerHeight = 0;

    public void set_testString(String p_testString) { testString = p_testString; }
    public void set_flag_fitHeight(boolean flag) { flag_fitHeight = flag; }
    public void set_containerHeight(int height) { containerHeight = height; }

    //takes the room the view has: its own size, or with useParentSize the size of its parent
    public void set_containerDimensionsFromView(TextView view, boolean useParentSize) {
        // The parent is used only when it is a View.
        View container = (useParentSize && view.getParent() instanceof View) ? (View) view.getParent() : view;
        // Padding is excluded. Before layout the sizes are 0 or negative, so nothing fits and the
        // minimum size comes back.
        containerWidth = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
        containerHeight = container.getHeight() - container.getPaddingTop() - container.getPaddingBottom();
    }

    /**
     * The size in scaled pixels (as TextView.setTextSize takes it); the smallest size when the
     * container has no room yet.
     */
    public float calcFontsizeForTextView(TextView view) {
        Paint paint = new Paint(view.getPaint());
        float lo = DEF_MinSizePx, hi = DEF_MaxSizePx;
        // Binary search to within 0.5 px: 998 px of range takes 11 halvings.
        while (hi - lo > 0.5f) {
            float mid = (lo + hi) / 2;
            paint.setTextSize(mid);
            // lo always holds a size that fit, or the untested minimum of 2 px.
            if (fits(paint)) lo = mid; else hi = mid;
        }
        // Pixels per sp. E.g. with a scale of 3, a fit at 60 px returns 20.
        float scaled = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, view.getResources().getDisplayMetrics());
        return lo / scaled;
    }

    boolean fits(Paint paint) {
        // An empty test string measures 0. Without fitHeight the result then nears the 1000 px
        // cap.
        if (paint.measureText(testString) > containerWidth) return false;
        if (!flag_fitHeight) return true;
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative, so descent - ascent is the full line height.
        return (fm.descent - fm.ascent) <= containerHeight;
    }
}
