package com.quabevan.codybones;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * The start of a sub-section inside a section (entries filed as "Section/Sub"); the entries after
 * it, up to the next starter, belong to it. Built with the sections and never saved.
 */
public class EntryObject_SectionStarter extends EntryObject {

    public EntryObject_SectionStarter(EntryManagerL _emanager) {
        super(_emanager);
    }

    public EntryObject makeNewEntryObject(EntryManagerL emanager) {
        return new EntryObject_SectionStarter(emanager);
    }

    public View buildLayoutView(Context context) {
        // Bold, with no tap or long-press handler, so the starter row cannot be opened or edited
        // from the list.
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_entry_simplestring, null);
        ((TextView) view.findViewById(R.id.textView_label)).setTypeface(null, Typeface.BOLD);
        reScaleFontSizeByIdForTextView(view, R.id.textView_label);
        return view;
    }

    public void fillViewWithData(View view) {
        view.setTag(this);
        ((TextView) view.findViewById(R.id.textView_label)).setText(get_displaylabel());
    }

    public boolean get_allowuserdelete() { return false; }

    public String get_class_uniqueidstr() { return get_static_class_uniqueidstr(); }
    public static String get_static_class_uniqueidstr() { return "SectionStarter"; }

    public int get_class_uniqueviewid() { return class_uniqueviewid; }
    public void set_class_uniqueviewid(int newval) { class_uniqueviewid = newval; }
    /**
     * Static and shared by all starters; -1 until set.
     */
    static int class_uniqueviewid = -1;

    public int get_class_versionid() { return 1; }
}
