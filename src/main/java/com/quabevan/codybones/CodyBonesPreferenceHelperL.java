package com.quabevan.codybones;

/**
 * The list layer's options, read from the same preference file as the framework's. The defaults
 * hold before the file is read.
 */
public class CodyBonesPreferenceHelperL extends CodyBonesPreferenceHelper {
    /**
     * The same pattern is the field's initial value and the read default, so an unread and an
     * unset option agree.
     */
    static final String DEF_LastTimeDateFormat = "MMM d, yyyy h:mm a";

    boolean option_show_entry_counts = true;
    int option_temporal_detailcount = 2;
    String option_lasttime_dateformat = DEF_LastTimeDateFormat;
    String option_lasttime_whatshow = "date_and_duration";
    boolean option_widget_lasttime_twolines = false;
    int option_granularity = 1; //a nice time level: 0=second, 1=minute, 2=hour, 3=day
    String option_sort_method = "label";

    @Override
    public void loadFromPreferences() {
        // super first: it opens prefs, which every read below uses.
        super.loadFromPreferences();
        option_show_entry_counts = getBoolean(R.string.option_show_entry_counts, true);
        // Stored as text. An unparsable value gives 2.
        option_temporal_detailcount = getInt(R.string.option_temporal_detailcount, 2);
        option_lasttime_dateformat = getString(R.string.option_lasttime_dateformat, DEF_LastTimeDateFormat);
        option_lasttime_whatshow = getString(R.string.option_lasttime_whatshow, "date_and_duration");
        option_widget_lasttime_twolines = getBoolean(R.string.option_widget_lasttime_twolines, false);
        // The value is not range-checked here.
        option_granularity = getInt(R.string.option_granularity, 1);
        option_sort_method = getString(R.string.option_sort_method, "label");
    }

    public boolean get_option_show_entry_counts() { return option_show_entry_counts; }
    public int get_option_temporal_detailcount() { return option_temporal_detailcount; }
    public String get_option_lasttime_dateformat() { return option_lasttime_dateformat; }
    //"date_and_duration", "date_only", anything else: the duration
    public String get_option_lasttime_whatshow() { return option_lasttime_whatshow; }
    public boolean get_option_widget_lasttime_twolines() { return option_widget_lasttime_twolines; }
    public int get_option_granularity() { return option_granularity; }
    //"label", "edited" (newest first), anything else keeps the order entries were added in
    public String get_option_sort_method() { return option_sort_method; }
}
