package com.quabevan.codybones;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;

/**
 * Small shared helpers of the framework.
 */
public class CbUtils {

    //each widget instance keeps its options in a preference file of its own
    public static String calc_WidgetPrefFileName(int widgetId) {
        // One file per widget id, e.g. widget 42 reads and writes "widgetprefs_42".
        return "widgetprefs_" + Integer.toString(widgetId);
    }

    //the widget's entry list view, or 0 when the app's widget binds no list
    public static int getWidgetListViewResourceIdIfAppropriate(Context context) {
        // Apps whose widget binds no list turn the flag off and get 0 here.
        if (!context.getResources().getBoolean(R.bool.program_flag_use_entrymanager)) return 0;
        return R.id.listView_widget;
    }

    //recolours a view background in place; false when the drawable is of a kind that can't be
    public static boolean SetDrawableBackgroundColor(Drawable background, int color) {
        // Each branch calls mutate() first, so the colour change is not shared with other views
        // using the same drawable resource.
        if (background instanceof ColorDrawable) {
            ((ColorDrawable) background.mutate()).setColor(color);
        } else if (background instanceof GradientDrawable) {
            ((GradientDrawable) background.mutate()).setColor(color);
        } else if (background instanceof ShapeDrawable) {
            ((ShapeDrawable) background.mutate()).getPaint().setColor(color);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Input is trimmed first, so " 12 " gives 12. Null, blank, non-numeric or out-of-int-range
     * text all give defval.
     */
    public static int convertStringValToInt(String val, int defval) {
        try {
            return Integer.parseInt(val.trim());
        } catch (Exception e) {
            return defval;
        }
    }

    //the value that stands for "not set" shows as the given empty text
    public static String convertLongValToString(long val, long emptyval, String emptytext) {
        return (val == emptyval) ? emptytext : Long.toString(val);
    }

    public static String convert_ArrayPositionToValue(int position, String[] values, String defval) {
        // Any position outside the array, including a negative one, gives defval.
        if (position >= 0 && position < values.length) return values[position];
        return defval;
    }

    //the value's position, else the default value's, else the first
    public static int convert_ArrayValueToPosition(String value, String[] values, String defval) {
        // If the value is absent, the result is the last index holding defval, else 0. A null
        // value never matches.
        int defpos = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) return i;
            if (values[i].equals(defval)) defpos = i;
        }
        return defpos;
    }
}
