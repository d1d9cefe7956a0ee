/*
 * Implements the simplest entry type: it inflates its own layout and fills it using only the
 * generic entry items, with no extra data, JSON fields or edit handling.
 */
package com.quabevan.codybones;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class EntryObject_SimpleString extends EntryObject
{

    public EntryObject_SimpleString(EntryManagerL _emanager)
    {
        super(_emanager);
    }

    public EntryObject makeNewEntryObject(EntryManagerL emanager)
    {
        return new EntryObject_SimpleString(emanager);
    }

    public View buildLayoutView(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflated with a null parent, then passed to buildLayoutView_GenericEntryLayoutItems to
        // set up the shared parts.
        View convertView =  inflater.inflate(R.layout.fragment_entry_simplestring, null);

        buildLayoutView_GenericEntryLayoutItems(context, convertView);

        return convertView;
    }

    public void fillViewWithData(View view)
    {
        fillViewWithData_GenericEntryLayoutItems(view);

    }

    public String get_class_uniqueidstr()
    {
        return get_static_class_uniqueidstr();
    }

    public static String get_static_class_uniqueidstr()
    {
        return "SimpleString";
    }


    public int get_class_uniqueviewid()
    {
        return class_uniqueviewid;
    }

    public void set_class_uniqueviewid(int newval)
    {
        class_uniqueviewid = newval;
    }

    /**
     * Static, so the id is shared by every SimpleString instance. It stays -1 until set.
     */
    static int class_uniqueviewid = -1;

    public int get_class_versionid()
    {
        return 1;
    }

}
