/*
 * Reads FeastDayFastDay's options through the base helper's typed getters and keeps them in
 * fields. The getters return whatever the last loadFromPreferences call read, so every value is
 * stale until it runs again. Durations are converted to milliseconds as they are read. Label
 * getters take the caller's default, and calcModeColor maps a mode name to its colour.
 */
package com.quabevan.feastdayfastday;

import com.quabevan.codybones.CodyBonesPreferenceHelper;

/**
 * FeastDayFastDay's options: mode durations (entered in minutes), mode labels and colours, the
 * score line, long-click advancing and font scales (percentages).
 */
public class PreferenceHelper_App extends CodyBonesPreferenceHelper {
    /**
     * That is 60,000 ms. For example, the default normal duration of 360 minutes becomes
     * 21,600,000 ms.
     */
    static final long DEF_MS_PER_MINUTE = 60 * 1000;

    long option_mode_normal_duration_inms;
    long option_mode_feast_duration_inms;
    long option_mode_fast_duration_inms;
    String option_mode_normal_label;
    String option_mode_normalready_label;
    String option_mode_feast_label;
    String option_mode_fast_label;
    int option_mode_normal_color;
    int option_mode_normalready_color;
    int option_mode_feast_color;
    int option_mode_fast_color;
    boolean option_showscore;
    boolean option_use_longclick;
    int option_widget_fontscale;

    @Override
    public void loadFromPreferences() {
        super.loadFromPreferences();
        // getInt's int result is multiplied by a long constant, so the product is computed in long
        // and cannot overflow an int. The default feast duration of 120 minutes gives 7,200,000
        // ms, and the default fast duration of 960 minutes gives 57,600,000 ms.
        option_mode_normal_duration_inms = getInt(R.string.option_mode_normal_duration, 360) * DEF_MS_PER_MINUTE;
        option_mode_feast_duration_inms = getInt(R.string.option_mode_feast_duration, 120) * DEF_MS_PER_MINUTE;
        option_mode_fast_duration_inms = getInt(R.string.option_mode_fast_duration, 960) * DEF_MS_PER_MINUTE;
        // The empty default makes the label getters fall back to the caller's default.
        option_mode_normal_label = getString(R.string.option_mode_normal_label, "");
        option_mode_normalready_label = getString(R.string.option_mode_normalready_label, "");
        option_mode_feast_label = getString(R.string.option_mode_feast_label, "");
        option_mode_fast_label = getString(R.string.option_mode_fast_label, "");
        option_mode_normal_color = getColor(R.string.option_mode_normal_color, "#455A64");
        option_mode_normalready_color = getColor(R.string.option_mode_normalready_color, "#1565C0");
        option_mode_feast_color = getColor(R.string.option_mode_feast_color, "#2E7D32");
        option_mode_fast_color = getColor(R.string.option_mode_fast_color, "#C62828");
        option_showscore = getBoolean(R.string.option_showscore, true);
        option_use_longclick = getBoolean(R.string.option_use_longclick, false);
        // A percentage: the default 100 keeps the normal size.
        option_widget_fontscale = getInt(R.string.option_widget_fontscale, 100);
    }

    public long get_option_mode_normal_duration_inms() { return option_mode_normal_duration_inms; }
    public long get_option_mode_feast_duration_inms() { return option_mode_feast_duration_inms; }
    public long get_option_mode_fast_duration_inms() { return option_mode_fast_duration_inms; }

    //an empty label option means the caller's default
    public String get_option_mode_normal_label(String defval) { return labelOr(option_mode_normal_label, defval); }
    public String get_option_mode_normalready_label(String defval) { return labelOr(option_mode_normalready_label, defval); }
    public String get_option_mode_feast_label(String defval) { return labelOr(option_mode_feast_label, defval); }
    public String get_option_mode_fast_label(String defval) { return labelOr(option_mode_fast_label, defval); }

    /**
     * A label of only whitespace counts as empty. A label with text is returned untrimmed, so "
     * Feast " stays " Feast ".
     */
    String labelOr(String label, String defval) { return label.trim().equals("") ? defval : label; }

    /**
     * Any mode string not matched below, including "normal", gets the normal colour.
     */
    public int calcModeColor(String mode) {
        if (mode.equals("normalready")) return option_mode_normalready_color;
        if (mode.equals("feast")) return option_mode_feast_color;
        if (mode.equals("fast")) return option_mode_fast_color;
        return option_mode_normal_color;
    }

    public boolean get_option_showscore() { return option_showscore; }
    public boolean get_option_use_longclick() { return option_use_longclick; }
    public int get_option_widget_fontscale() { return option_widget_fontscale; }
}
