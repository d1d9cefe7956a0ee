/*
 * A row that shows its section's info text in italics, where other entries show their label, both
 * in the list and in a widget row. It refuses user deletion and names itself "CategoryHeader",
 * version 1.
 */
package com.quabevan.codybones;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

/**
 * The info row at the top of a section, showing the section's info text. Built with the
 * sections, never saved, and not opened, edited or deleted by the user.
 */
public class EntryObject_CategoryHeader extends EntryObject {

    public EntryObject_CategoryHeader(EntryManagerL _emanager) {
        super(_emanager);
    }

    public EntryObject makeNewEntryObject(EntryManagerL emanager) {
        return new EntryObject_CategoryHeader(emanager);
    }

    /**
     * Replaces the base row building, so no tap or long-press listeners are set on this row.
     */
    public View buildLayoutView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_entry_simplestring, null);
        ((TextView) view.findViewById(R.id.textView_label)).setTypeface(null, Typeface.ITALIC);
        reScaleFontSizeByIdForTextView(view, R.id.textView_label);
        return view;
    }

    public void fillViewWithData(View view) {
        // The tag is still set, as for every row, so the row can be traced back to this entry.
        view.setTag(this);
        ((TextView) view.findViewById(R.id.textView_label)).setText(get_infotext());
    }

    /**
     * The widget row also shows the info text instead of the label.
     */
    public void buildLayoutView_GenericEntryLayoutItems_Remote(Context context, RemoteViews view) {
        view.setTextViewText(R.id.textView_label, get_infotext());
    }

    public boolean get_allowuserdelete() { return false; }

    public String get_class_uniqueidstr() { return get_static_class_uniqueidstr(); }
    public static String get_static_class_uniqueidstr() { return "CategoryHeader"; }

    public int get_class_uniqueviewid() { return class_uniqueviewid; }
    public void set_class_uniqueviewid(int newval) { class_uniqueviewid = newval; }
    /**
     * Static, so it is shared by every header. It stays -1 until set_class_uniqueviewid is called.
     */
    static int class_uniqueviewid = -1;

    public int get_class_versionid() { return 1; }
}
