/*
 * Holds one section's label, tag, info text and guid, a list of contained entry objects, and an
 * entry count kept apart from that list. Callers fill the list through add_ContainedEntryObject,
 * optionally skipping duplicates or placing the entry first, and add_infotextheader puts a header
 * entry at the front; clearSectionContainments empties the list and resets the count together. For
 * display, buildLayoutView inflates the row and FillViewWithData sets its label, with the count
 * shown when the preference allows, and its selection background.
 * findTrueSectionGuidstrContainingEntryObject scans the list backward for the nearest
 * section-starter entry.
 */
package com.quabevan.codybones;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class SectionObject {
    EntryManagerL emanager = null;

    //data...
    String displaylabel = "";
    String sectiontagstring = "";
    String infotext = "";
    String guidstring = "";
    /**
     * Counted only when a caller asks for it, so it can differ from get_containcount(): a header
     * added by add_infotextheader enlarges the list but not this number.
     */
    int entrycount = 0;

    boolean is_selected = false;
    boolean is_autosection = false;

    EntryObjectListA containedentrycache = null; //entryobjects contained in this section

    /**
     * The list is created here, so later methods use it without null checks; the manager is used
     * for preferences, font scaling, header creation and sorting.
     */
    public SectionObject(EntryManagerL a_emanager)
    {
        emanager = a_emanager;
        containedentrycache = new EntryObjectListA();
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    //accessor methods...
    String get_infotext() { return infotext; }
    void set_infotext(String s_text) { infotext = s_text; }

    int get_entrycount() { return entrycount; }
    int get_containcount() { return containedentrycache.size(); }

    void set_is_selected(boolean bState) { is_selected = bState; }

    EntryManagerL get_emanager() { return emanager; }

    boolean get_isAutoSection() { return is_autosection; }
    void set_isAutoSection(boolean bAuto) { is_autosection = bAuto; }

    String get_sectiontagstring() { return sectiontagstring; }
    void set_sectiontagstring(String s_tag_string) { sectiontagstring = s_tag_string; }

    String get_displaylabel() { return displaylabel; }
    void set_displaylabel(String s_label) { displaylabel = s_label; }

    String get_guidstring() { return guidstring; }
    void set_guidstring(String s_guidstring) { guidstring = s_guidstring; }

    //caution: returns the live list, not a copy
    EntryObjectListA get_containedentrycache() { return containedentrycache; }

    public CodyBonesPreferenceHelperL get_prefhelperl() { return get_emanager().get_prefhelperl(); }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    public boolean add_ContainedEntryObject(EntryObject entobj, boolean bIncrementEntryCount, boolean bCheckContains, boolean bAtTop)
    {
        boolean bretval = false;

        // The duplicate check runs only when bCheckContains is set, and uses the list's contains
        // test; a hit returns false with list and count unchanged, and every other path returns
        // true.
        if (bCheckContains && containedentrycache.contains(entobj))
        {
            return bretval;
        }
        if (bAtTop)
        {
            // Inserting at index 0 shifts every existing entry down by one.
            containedentrycache.add(0, entobj);
        }
        else
            containedentrycache.add(entobj);

        // add_infotextheader passes false here, so its header never counts toward the label's
        // number.
        if (bIncrementEntryCount)
        {
            entrycount++;
        }

        return true;
    }

    //clear any children entryobjects attached to this section
    public void clearSectionContainments()
    {
        containedentrycache.clear();
        // Both are reset so the label count matches the now-empty list.
        entrycount = 0;
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    public View buildLayoutView(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent; FillViewWithData later expects this view to contain
        // textView_label.
        View retview = inflater.inflate(R.layout.fragment_vert_section, null);
        get_emanager().reScaleFontSizeByIdForTextView(retview, R.id.textView_label);

        return retview;
    }

    public void FillViewWithData(View viewtoworkwith)
    {
        TextView text = (TextView)viewtoworkwith.findViewById(R.id.textView_label);
        text.setText(generateTabLabel());

        // The selected colour comes from the current theme attribute, with 0 if the attribute has
        // no colour; the TypedArray must be recycled after reading. Unselected rows get 0, a
        // transparent background.
        if (is_selected)
        {
            int[] attrs = new int[] { R.attr.sectionsidebar_background_color };
            TypedArray ta = viewtoworkwith.getContext().obtainStyledAttributes(attrs);
            int backgroundcolor = ta.getColor(0, 0);
            ta.recycle();
            viewtoworkwith.setBackgroundColor(backgroundcolor);
        }
        else
        {
            viewtoworkwith.setBackgroundColor(0);
        }
    }
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    public String generateTabLabel()
    {
        String s_retval = get_displaylabel();

        if (get_prefhelperl().get_option_show_entry_counts())
        {
            // Example: label "Fasts" with entrycount 3 gives "Fasts (3)".
            s_retval += " (" + Integer.toString(get_entrycount()) + ")";
        }

        return s_retval;
    }
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    public boolean is_empty()
    {
        return containedentrycache.size() == 0;
    }
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    public void add_infotextheader() {
        // A header is added only when info text is non-empty and differs from the label; there is
        // no duplicate check, so each call adds another header at the top.
        if ((!get_infotext().equals("")) && (!get_infotext().equals(get_displaylabel())))
        {
            EntryObject_CategoryHeader catheader = new EntryObject_CategoryHeader(get_emanager());
            catheader.set_displaylabel(get_displaylabel());
            catheader.set_infotext(get_infotext());
            catheader.set_guidstring(get_guidstring());

            add_ContainedEntryObject(catheader, false, false, true);
        }
    }

    public boolean doesTagMatch(String tag) {
        // Exact, case-sensitive comparison.
        return sectiontagstring.equals(tag);
    }

    String findTrueSectionGuidstrContainingEntryObject(EntryObject a_eobj_to_check, int a_nStartIndex)
    {
        String s_retval = get_guidstring();  //if we can't find a better answer, assume it's just us (the section) that contains the entryobject

        // A start index outside the list returns the section's own guid. Otherwise the scan walks
        // from the index down to 0 and the first EntryObject_SectionStarter wins; e.g. [starterA,
        // e1, e2] with index 2 gives starterA's guid, and with no starter at or before the index
        // the section guid stays.
        if ((a_nStartIndex >= 0) && (a_nStartIndex < containedentrycache.size()))
        {
            int counter = a_nStartIndex;
            while (counter >= 0)
            {
                EntryObject eobj_test = containedentrycache.get(counter);
                if (eobj_test instanceof EntryObject_SectionStarter)
                {
                    s_retval = eobj_test.get_guidstring();
                    break;
                }
                counter--;
            }
        }

        return s_retval;
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    //all this really does is sort the entryobjects that are in this section...
    public void doSort(String s_sortmethod)
    {
        // Sorts the list in place, passing the manager along to the list's sort.
        containedentrycache.doSort(s_sortmethod, get_emanager());
    }

}
