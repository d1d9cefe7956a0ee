/*
 * Keeps the option values read from one SharedPreferences file and hands them out through getters.
 * init gives the context, set_prefFileName picks the file, and loadFromPreferences opens it and
 * refreshes every field, so the getters return the field defaults until that call has run. The
 * typed readers look keys up by string resource and fall back to the given default.
 */
package com.quabevan.codybones;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

/**
 * Reads the framework's options from a preference file: the app's default preferences, or a
 * widget's own file (CbUtils.calc_WidgetPrefFileName). Subclasses add their options in
 * loadFromPreferences.
 */
public class CodyBonesPreferenceHelper {
    Context context = null;
    String prefFileName = null;
    SharedPreferences prefs = null;

    String option_widget_title = "";
    boolean option_widget_custom_border = false;
    boolean option_widget_custom_background = false;
    int option_widget_custom_background_colorval = 0;
    int option_fontscale = 100;

    public void init(Context p_context) {
        context = p_context;
    }

    //null means the app's default preference file
    public void set_prefFileName(String p_prefFileName) {
        prefFileName = p_prefFileName;
    }

    public String get_prefFileName() {
        // With no name set, this is the package name plus "_preferences", the name Android's
        // PreferenceManager gives an app's default preferences.
        return (prefFileName != null) ? prefFileName : context.getPackageName() + "_preferences";
    }

    public void loadFromPreferences() {
        // The file is opened on each load, so a name changed since the last load takes effect; the
        // typed readers below use prefs and so work only after this line has run.
        prefs = context.getSharedPreferences(get_prefFileName(), Context.MODE_PRIVATE);
        option_widget_title = getString(R.string.option_widget_title, "");
        option_widget_custom_border = getBoolean(R.string.option_widget_custom_border, false);
        option_widget_custom_background = getBoolean(R.string.option_widget_custom_background, false);
        // The default string parses to a half-transparent black (alpha 0x80, colour 0).
        option_widget_custom_background_colorval = getColor(R.string.option_widget_custom_background_colorval, "#80000000");
        option_fontscale = getInt(R.string.option_fontscale, 100);
    }

    public String get_option_widget_title() { return option_widget_title; }
    public boolean get_option_widget_custom_border() { return option_widget_custom_border; }
    public boolean get_option_widget_custom_background() { return option_widget_custom_background; }
    public int get_option_widget_custom_background_colorval() { return option_widget_custom_background_colorval; }
    //the user's font scale option (a percentage) as a factor
    public float get_userFontScaleSize() { return option_fontscale / 100.0f; }

    //----------------------------------------------------------------------------------------------
    //typed reads; keys are string resources, and a value that can't be read gives the default
    protected String getString(int keyresid, String defval) {
        return prefs.getString(context.getString(keyresid), defval);
    }

    protected boolean getBoolean(int keyresid, boolean defval) {
        return prefs.getBoolean(context.getString(keyresid), defval);
    }

    protected int getInt(int keyresid, int defval) {
        // The value is stored as text and parsed after trimming: " 120 " gives 120, while an unset
        // key (read as "") or "abc" gives defval.
        return CbUtils.convertStringValToInt(getString(keyresid, ""), defval);
    }

    protected int getColor(int keyresid, String defval) {
        try {
            // Trimming lets "#FF0000 " parse; on a bad value the error is logged and defval is
            // parsed instead, so defval must itself be a valid colour string.
            return Color.parseColor(getString(keyresid, defval).trim());
        } catch (IllegalArgumentException e) {
            EntryManager.logError("Bad color value for option " + context.getString(keyresid) + ", using " + defval);
            return Color.parseColor(defval);
        }
    }
}
