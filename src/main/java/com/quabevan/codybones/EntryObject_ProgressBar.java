/*
 * Implements an entry that holds an integer bar position and maximum, shown either as a draggable
 * slider or as a read-only progress bar, depending on bartype. When the slider layout is built, a
 * change listener is attached. fillViewWithData then tags the bar with this entry, so user drags
 * come back through set_barposition and dataChangesFromUserGui. The three values go to and from
 * JSON, to and from the edit view's text fields and spinner, and to a home-screen RemoteViews bar.
 * Label widths are measured once for all entries of this class, cached through emanager user
 * values with -1 meaning not yet measured, and reset to -1 before sections are rebuilt.
 */
package com.quabevan.codybones;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

public class EntryObject_ProgressBar extends EntryObject
{

    /**
     * A new entry starts halfway along a 0..1000 range. Deserialization, copymerge and saved edits
     * overwrite these values.
     */
    int position = 500;
    int maxposition = 1000;
    /**
     * Only the exact string "manual" selects the slider layouts and the draggable SeekBar. Any
     * other value gets the plain progress bar layouts.
     */
    String bartype ="manual";

    public EntryObject_ProgressBar(EntryManagerL _emanager)
    {
        super(_emanager);
    }

    public EntryObject makeNewEntryObject(EntryManagerL emanager)
    {
        return new EntryObject_ProgressBar(emanager);
    }

    /**
     * The layout is chosen from bartype at call time, so bartype must already be loaded or edited
     * before the view is built.
     */
    public int get_layout_entry_viewid()
    {
        if (istypemanual())
            return R.layout.fragment_entry_slider;
        else
            return R.layout.fragment_entry_progressbar;
    }

    public int get_layout_entryedit_viewid() { return R.layout.fragment_entryedit_progressbar; }

    public int get_layout_entryremote_viewid()
    {
        if (istypemanual())
            return R.layout.fragment_entry_slider_remote;
        else
            return R.layout.fragment_entry_progressbar_remote;
    }

    public boolean istypemanual()
    {
        return this.bartype.equals("manual");
    }

    int get_rarray_bartype_choicevalues()
    {
        return R.array.progressbar_type_choicevalues;
    }

    /**
     * Only the slider layout's R.id.seekBar is a SeekBar, so the listener is attached only in
     * manual mode. The plain bar gets no drag handling.
     */
    public View buildLayoutView(Context context)
    {
        View convertView = super.buildLayoutView(context);

        ProgressBar progressbar = (ProgressBar) convertView.findViewById(R.id.seekBar);

        // only the manual (slider) layout has a user-draggable SeekBar
        if (progressbar!=null && progressbar instanceof SeekBar)
        {
            SeekBar seekbar = (SeekBar) progressbar;

            if (seekbar != null)
            {
                // The tag is cleared so that drags before fillViewWithData binds an entry find a
                // null tag and change nothing.
                seekbar.setTag(null);
                attachSeekBarListener(seekbar);
            }
        }

        return convertView;
    }

    public void fillViewWithData(View convertView)
    {
        EntryManager.logMessage("IN progressbar fillViewWithData with view = " + convertView.toString());

        fillViewWithData_GenericEntryLayoutItems(convertView);

        TextView minwidthtextview = (TextView) convertView.findViewById(R.id.textView_label);

        // -1 means no entry of this class has measured the label width since the last reset. The
        // first fill measures it and later fills reuse the stored value.
        if (load_classval_max_labeltextview_width() == -1)
        {
            // the shared label width for this entry type hasn't been calculated yet
            this.recalcMaxLabelTextViewWidths(minwidthtextview);
        }

        // Every entry of this type gets the same minimum label width, so their bars line up in the
        // list.
        minwidthtextview.setMinWidth(load_classval_max_labeltextview_width());


        ProgressBar progressbar = (ProgressBar) convertView.findViewById(R.id.seekBar);
        progressbar.setTag(null);
        // The listener reads its entry from this tag, so rebinding a reused row view to another
        // entry redirects drags to that entry.
        progressbar.setTag(this);
        // The row view is stored under a second key so the listener can pass it to
        // dataChangesFromUserGui.
        progressbar.setTag(R.integer.tagKey_ListItemViewReference, convertView);
        updateBarPositionAndMax(progressbar);


    }

    void updateBarPositionAndMax(ProgressBar progressbar)
    {
        // Max is set before progress because ProgressBar clamps progress to the current max. For
        // example, with an old max of 100 and new values 500/1000, setting progress first would
        // leave the bar at 100.
        progressbar.setMax(maxposition);
        progressbar.setProgress(position);
    }

    /**
     * The listener looks the entry up from the bar's tag instead of capturing this, so it follows
     * whichever entry is bound to the view when the drag happens.
     */
    public void attachSeekBarListener(SeekBar seekbar )
    {
        final SeekBar.OnSeekBarChangeListener changelistener = new SeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {}


            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Programmatic setProgress calls, such as the one in updateBarPositionAndMax,
                // report fromUser false. They are ignored so that binding data never marks the
                // entry modified.
                if (!fromUser)
                    return;

                EntryObject_ProgressBar entry = (EntryObject_ProgressBar) seekBar.getTag();
                boolean changesmade = false;

                if ( entry != null) {
                    // set_barposition returns false when the value is unchanged, so repeated
                    // callbacks at the same position do not trigger GUI change handling.
                    changesmade = entry.set_barposition(progress, true);
                }

                if (changesmade) {
                    View mListItemView = (View) seekBar.getTag(R.integer.tagKey_ListItemViewReference);
                    entry.dataChangesFromUserGui(mListItemView);
                }

            }

        };

        seekbar.setOnSeekBarChangeListener(changelistener);
    }

    /**
     * Returns true only when the position actually changes. The modified timestamp is touched only
     * in that case, and only when asked.
     */
    public boolean set_barposition(int progress, boolean updateTimestampModified )
    {
        if (this.position != progress)
        {
            position = progress;

            if (updateTimestampModified)
                updateTimestamp_Modified_Data();

            return true;
        }

        return false;
    }

    public boolean serializeToJsonObject(JsonObject ja)
    {
        super.serializeToJsonObject(ja);

        // These key names must match those read in deserializeFromJsonObject.
        ja.addProperty("position", position);
        ja.addProperty("maxposition", maxposition);
        ja.addProperty("bartype", bartype);

        return true;
    }

    public boolean deserializeFromJsonObject(JsonObject obj, String defaultname, Integer stringversion)
    {
        // A missing key leaves that field at its current value, so partial JSON keeps the defaults
        // for the absent fields.
        super.deserializeFromJsonObject(obj, defaultname, stringversion);

        // okay, do our specific entries from the object

        if ( obj.has("position") ) {
            position = obj.getAsJsonPrimitive("position").getAsInt();
        }

        if ( obj.has("maxposition") ) {
            maxposition = obj.getAsJsonPrimitive("maxposition").getAsInt();
        }

        if ( obj.has("bartype") ) {
            bartype = obj.getAsJsonPrimitive("bartype").getAsString();
        }

        return true;
    }

    /**
     * Structure here means the range and bar type. The position is data, copied separately in
     * copymerge_data.
     */
    public void copymerge_structure(EntryObject orig)
    {
        super.copymerge_structure(orig);

        EntryObject_ProgressBar origpb = (EntryObject_ProgressBar) orig;

        maxposition = origpb.maxposition;
        bartype = origpb.bartype;
    }

    public void copymerge_data(EntryObject orig)
    {
        super.copymerge_data(orig);

        EntryObject_ProgressBar origpb = (EntryObject_ProgressBar) orig;

        position = origpb.position;
    }

    public String get_class_uniqueidstr()
    {
        return get_static_class_uniqueidstr();
    }

    public static String get_static_class_uniqueidstr()
    {
        return "ProgressBar";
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
     * Static, so the id is shared by every instance of this class. It stays -1 until
     * set_class_uniqueviewid is called.
     */
    static int class_uniqueviewid = -1;

    public int get_class_versionid()
    {
        return 1;
    }

    public void updateViewWithData_Remote(RemoteViews remoteview, boolean entryIsInEditMode)
    {
        if (load_classval_max_labeltextview_width_remote() == -1)
            this.recalcMaxLabelTextViewWidthsRemote();

        int maxwidth = load_classval_max_labeltextview_width_remote();

        // RemoteViews cannot take a TextView directly, so the width is applied by calling setWidth
        // by name. It uses the separately cached remote width.
        remoteview.setInt(R.id.textView_label, "setWidth", maxwidth);

        // Sets max and progress together in one call, with indeterminate false.
        remoteview.setProgressBar(R.id.progressBar_position, this.maxposition, this.position, false);
    }

    @Override
    public void notifyEntryObjectClassTypeObjectAboutOnPreBuildSections()
    {
        // the max label width needs to be recalculated if/when the entry object renders itself again
        this.save_classval_max_labeltextview_width(-1);
        this.save_classval_max_labeltextview_width_remote(-1);
    }

    void updateVisibleEditSections(View parentview)
    {

    }

    public void fillEditViewWithData(View parentview)
    {
        super.fillEditViewWithData(parentview);

        EditText edit_current = (EditText)parentview.findViewById(R.id.editText_currentValue);
        edit_current.setText(Integer.toString(this.position));

        EditText edit_max = (EditText)parentview.findViewById(R.id.editText_maxValue);
        edit_max.setText(Integer.toString(this.maxposition));

        Spinner spinner_bartype = (Spinner)parentview.findViewById(R.id.spinner_bartype);

        // The stored bartype string is turned into a spinner index by looking it up in the choice
        // values array. The default type string is passed as the fallback.
        spinner_bartype.setSelection(CbUtils.convert_ArrayValueToPosition(this.bartype,
                emanager.get_rstringarray(get_rarray_bartype_choicevalues()),
                get_rstring(R.string.edit_progressbar_type_default)));

        // Each selection change re-runs updateVisibleEditSections on the captured edit view.
        spinner_bartype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                updateVisibleEditSections(parentview);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                updateVisibleEditSections(parentview);
            }
        });


        updateVisibleEditSections(parentview);

    }

    public boolean saveEditsFromView(View parentview)
    {
        boolean retval = super.saveEditsFromView(parentview);

        EditText edit_maxval = (EditText)parentview.findViewById(R.id.editText_maxValue);
        // Max is read before the current value. Each text is parsed with 0 passed as the default.
        this.setMaxPositionFromString(edit_maxval.getText().toString());

        EditText edit_curval = (EditText)parentview.findViewById(R.id.editText_currentValue);
        this.setPositionFromString(edit_curval.getText().toString());

        Spinner spinner_bartype = (Spinner)parentview.findViewById(R.id.spinner_bartype);
        // The spinner index is mapped back to a choice value. The new bartype changes the layout
        // only when the view is next built.
        this.bartype = CbUtils.convert_ArrayPositionToValue(spinner_bartype.getSelectedItemPosition(),
                emanager.get_rstringarray(get_rarray_bartype_choicevalues()),
                get_rstring(R.string.edit_progressbar_type_default));

        return retval;
    }

    void setPositionFromString(String tempposvalstr)
    {
        this.position = CbUtils.convertStringValToInt(tempposvalstr, 0);
    }

    void setMaxPositionFromString(String tempmaxposvalstr)
    {
        this.maxposition = CbUtils.convertStringValToInt(tempmaxposvalstr, 0);
    }

    public void recalcMaxLabelTextViewWidths(TextView referenceTextView)
    {
        int max_width = emanager.calcMaxTextViewLabelWidthForEntryTypeClass(referenceTextView, get_class_uniqueidstr(), false);

        this.save_classval_max_labeltextview_width(max_width);
    }

    public void recalcMaxLabelTextViewWidthsRemote()
    {
        Context ctx = get_context();
        // A RemoteViews layout has no inflated TextView to measure, so a fresh TextView with the
        // small text appearance stands in for it.
        TextView minwidthtextview = new TextView(ctx);
        minwidthtextview.setTextAppearance(ctx, android.R.style.TextAppearance_Small);

        // The final true asks emanager for the remote measurement for this class id, matching the
        // false passed for in-app views.
        int max_width = emanager.calcMaxTextViewLabelWidthForEntryTypeClass(minwidthtextview, get_class_uniqueidstr(), true);

        this.save_classval_max_labeltextview_width_remote(max_width);
    }

    public void save_classval_max_labeltextview_width(int max_width)
    {
        // The key is the class id plus a suffix, for example
        // "ProgressBar_max_labeltextview_width", so all ProgressBar entries share one stored
        // value.
        emanager.save_userValue_int(get_class_uniqueidstr() + "_max_labeltextview_width", max_width);

    }

    public void save_classval_max_labeltextview_width_remote(int max_width)
    {
        emanager.save_userValue_int(get_class_uniqueidstr() + "_max_labeltextview_width_remote", max_width);
    }

    public int load_classval_max_labeltextview_width()
    {
        // Returns -1 when nothing is stored, which callers treat as "measure again".
        return emanager.load_userValue_int(get_class_uniqueidstr() + "_max_labeltextview_width", -1);
    }

    public int load_classval_max_labeltextview_width_remote()
    {
        return emanager.load_userValue_int(get_class_uniqueidstr() + "_max_labeltextview_width_remote", -1);
    }
}
