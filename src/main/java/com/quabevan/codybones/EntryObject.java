package com.quabevan.codybones;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * Base of the list's entry types: a guid, a label, an info text and the section it is filed under,
 * with the hooks the manager calls to build rows, edit dialogs, widget rows, timers and the JSON
 * data file. The constructor calls setupTimers, so subclasses have their timer helpers before
 * their own constructor bodies run.
 */
public abstract class EntryObject {
    EntryManagerL emanager;

    String guidstring = "";
    String displaylabel = "";
    String infotext = "";
    String sectiontag = "";
    long timestamp_created = 0;
    long timestamp_edited = 0;

    boolean shouldShowInRemindersCategory = false;
    boolean recentViewVisibility = false;
    View recentView = null; //the row currently showing this entry, if any

    /**
     * Guid and both times are fresh here; loading from the data file overwrites them. setupTimers
     * runs from this constructor, before a subclass's field initializers. Any field a subclass
     * assigns in setupTimers is reset by an initializer it declares for that field, even "= null".
     */
    public EntryObject(EntryManagerL p_emanager) {
        emanager = p_emanager;
        guidstring = UUID.randomUUID().toString();
        // Both times are equal at creation, so a never-edited entry sorts by "edited" at its
        // creation time.
        timestamp_created = timestamp_edited = calcCurrentTimestamp();
        setupTimers();
    }

    public abstract EntryObject makeNewEntryObject(EntryManagerL emgr);

    //----------------------------------------------------------------------------------------------
    //class identity: the id and version go into the data file with each entry
    public abstract String get_class_uniqueidstr();
    public abstract int get_class_uniqueviewid();
    public abstract void set_class_uniqueviewid(int val);
    public abstract int get_class_versionid();
    public String get_class_displayhintlabel() { return get_class_uniqueidstr(); }

    //----------------------------------------------------------------------------------------------
    //accessors
    public EntryManagerL get_emanager() { return emanager; }
    public Context get_context() { return emanager.get_context(); }
    public Activity get_activity() { return emanager.get_activity(); }
    public CodyBonesPreferenceHelperL get_prefhelperl() { return emanager.get_prefhelperl(); }
    public String get_rstring(int resid) { return emanager.get_rstring(resid); }

    public String get_guidstring() { return guidstring; }
    public void set_guidstring(String val) { guidstring = val; }
    public String get_displaylabel() { return displaylabel; }
    public void set_displaylabel(String val) { displaylabel = val; }
    public String get_infotext() { return infotext; }
    public void set_infotext(String val) { infotext = val; }
    public String get_sectiontag() { return sectiontag; }
    public void set_sectiontag(String val) { sectiontag = val; }
    public long get_timestamp_edited() { return timestamp_edited; }

    public boolean get_allowuserdelete() { return true; }
    public boolean get_RecentViewVisibility() { return recentViewVisibility; }

    public long calcCurrentTimestamp() { return ETimerManager.get_nowtime(); }

    //the user changed this entry's data: edited now, and the file needs saving
    public void updateTimestamp_Modified_Data() {
        timestamp_edited = calcCurrentTimestamp();
        // The first argument is a reason text naming the entry; the second marks the file as
        // needing a save.
        emanager.set_dirty_structure("modified " + get_displaylabel(), true);
    }

    //bookkeeping changed (not the user's data): the file needs saving, the edit time stays
    public void updateDirtiness_NoSyncModify() {
        emanager.set_dirty_structure("bookkeeping " + get_displaylabel(), true);
    }

    //true when the flag changed
    public boolean set_shouldShowInRemindersCategory(boolean val) {
        if (shouldShowInRemindersCategory == val) return false;
        shouldShowInRemindersCategory = val;
        return true;
    }

    //----------------------------------------------------------------------------------------------
    //list row
    public int get_layout_entry_viewid() { return R.layout.fragment_entry_simplestring; }
    public int get_layout_entryedit_viewid() { return R.layout.fragment_entryedit_generic; }
    public int get_layout_entryremote_viewid() { return R.layout.fragment_entry_simplestring_remote; }

    public View buildLayoutView(Context context) {
        View view = LayoutInflater.from(context).inflate(get_layout_entry_viewid(), null);
        buildLayoutView_GenericEntryLayoutItems(context, view);
        return view;
    }

    //a tap opens the entry, a long press edits it; the row's tag says which entry it shows
    public void buildLayoutView_GenericEntryLayoutItems(Context context, View view) {
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The tag is set by fillViewWithData_GenericEntryLayoutItems, so a row must be
                // filled before it can be tapped.
                EntryObject eobj = (EntryObject) v.getTag();
                eobj.get_emanager().viewEntryObject(eobj, false);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                EntryObject eobj = (EntryObject) v.getTag();
                eobj.get_emanager().editEntryObject(eobj, v);
                // Returning true consumes the long press, so the tap handler does not also run on
                // release.
                return true;
            }
        });
        reScaleFontSizeByIdForTextView(view, R.id.textView_label);
    }

    public abstract void fillViewWithData(View view);

    public void fillViewWithData_GenericEntryLayoutItems(View view) {
        // The click listeners read the entry back from this tag; the row always acts on the entry
        // last filled into it.
        view.setTag(this);
        TextView label = (TextView) view.findViewById(R.id.textView_label);
        label.setText(get_displaylabel());
    }

    //a data refresh of a row that is already filled
    public void updateViewWithData(View view, boolean effectdelay) {
        fillViewWithData(view);
    }

    //refreshes the given row, or (null) the row showing this entry now
    public void forceViewRefreshData(View view) {
        // With no view given and no current row, nothing is refreshed.
        View row = (view != null) ? view : recentView;
        if (row != null) updateViewWithData(row, true);
    }

    //a control in the row changed this entry's data; the list row follows a change made in the view dialog's copy
    public void dataChangesFromUserGui(View view) {
        // A change made in another view, such as the dialog's copy, also refreshes the list row. A
        // change in the list row itself is already shown.
        if (view != recentView) forceViewRefreshData(null);
        emanager.set_dirty_structure("user change " + get_displaylabel(), true);
        emanager.considerAutoSaveData(false);
    }

    public void reScaleFontSizeByIdForTextView(View view, int resid) { emanager.reScaleFontSizeByIdForTextView(view, resid); }
    /**
     * A Button is a TextView, so the same scaling applies.
     */
    public void reScaleFontSizeByIdForButton(View view, int resid) { emanager.reScaleFontSizeByIdForTextView(view, resid); }

    //----------------------------------------------------------------------------------------------
    //the view dialog: the entry's own row and its info text
    public View buildDialogViewLayoutView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        View row = buildLayoutView(context);
        // Filling sets the tag to this entry, like a list row.
        fillViewWithData(row);
        // The copy inside the dialog must not open another view or edit dialog on tap or long
        // press.
        row.setOnClickListener(null);
        row.setOnLongClickListener(null);
        layout.addView(row);
        // An empty info text adds no second line.
        if (!get_infotext().equals("")) {
            TextView info = new TextView(context);
            info.setText(get_infotext());
            layout.addView(info);
        }
        return layout;
    }

    //----------------------------------------------------------------------------------------------
    //edit dialog: label, section and info text, plus what the type adds
    public View buildEditLayoutView(Context context, boolean canChangeName) {
        View view = LayoutInflater.from(context).inflate(get_layout_entryedit_viewid(), null);
        setupBaseEditEntryObjectView(context, view, canChangeName);
        fillEditViewWithData(view);
        return view;
    }

    //a new entry starts with the label field focused
    public void setupBaseEditEntryObjectView(Context context, View view, boolean canChangeName) {
        EditText label = (EditText) view.findViewById(R.id.editText_label);
        label.setHint(get_class_displayhintlabel());
        if (canChangeName) label.requestFocus();
    }

    public void fillEditViewWithData(View view) {
        ((EditText) view.findViewById(R.id.editText_label)).setText(get_displaylabel());
        ((EditText) view.findViewById(R.id.editText_section)).setText(get_sectiontag());
        ((EditText) view.findViewById(R.id.editText_infotext)).setText(get_infotext());
    }

    //true when label, section or info text changed; an empty label becomes the type's name
    public boolean saveEditsFromView(View view) {
        String label = ((EditText) view.findViewById(R.id.editText_label)).getText().toString().trim();
        String section = ((EditText) view.findViewById(R.id.editText_section)).getText().toString().trim();
        String info = ((EditText) view.findViewById(R.id.editText_infotext)).getText().toString().trim();
        // An empty or blank label falls back to the type's hint label; by default that is its type
        // id, e.g. "CategoryHeader".
        if (label.equals("")) label = get_class_displayhintlabel();
        // Compared after trimming, so "Walk " edited to "Walk" is not a change and does not move
        // the edit time.
        boolean changes = !label.equals(displaylabel) || !section.equals(sectiontag) || !info.equals(infotext);
        displaylabel = label;
        sectiontag = section;
        infotext = info;
        // The fields are always written back, but the edit time and the save flag move only on a
        // real change.
        if (changes) updateTimestamp_Modified_Data();
        return changes;
    }

    //----------------------------------------------------------------------------------------------
    //widget row
    public RemoteViews buildLayoutView_Remote(Context context) {
        RemoteViews view = new RemoteViews(context.getPackageName(), get_layout_entryremote_viewid());
        buildLayoutView_GenericEntryLayoutItems_Remote(context, view);
        return view;
    }

    public void buildLayoutView_GenericEntryLayoutItems_Remote(Context context, RemoteViews view) {
        view.setTextViewText(R.id.textView_label, get_displaylabel());
    }

    public void fillViewWithData_Remote(RemoteViews view, boolean effectdelay) {
        // The value is set first, then the rest of the widget row's state.
        updateValue_Remote(view);
        updateViewWithData_Remote(view, effectdelay);
    }

    //the entry's value in its widget row
    public void updateValue_Remote(RemoteViews view) {
    }

    //the rest of the widget row's state
    public void updateViewWithData_Remote(RemoteViews view, boolean effectdelay) {
    }

    //----------------------------------------------------------------------------------------------
    //data file
    public boolean serializeToJsonObject(JsonObject jo) {
        // These key names are the data file's format and must match deserializeFromJsonObject;
        // renaming one makes older files lose that field.
        jo.addProperty("guid", guidstring);
        jo.addProperty("label", displaylabel);
        jo.addProperty("infotext", infotext);
        jo.addProperty("section", sectiontag);
        jo.addProperty("timestamp_created", timestamp_created);
        jo.addProperty("timestamp_edited", timestamp_edited);
        return true;
    }

    //missing keys keep the current values
    public boolean deserializeFromJsonObject(JsonObject jo, String uniqueid, Integer versionid) {
        // A key holding a JSON null, object or array throws here, since getAsJsonPrimitive only
        // accepts primitives.
        if (jo.has("guid")) guidstring = jo.getAsJsonPrimitive("guid").getAsString();
        if (jo.has("label")) displaylabel = jo.getAsJsonPrimitive("label").getAsString();
        if (jo.has("infotext")) infotext = jo.getAsJsonPrimitive("infotext").getAsString();
        if (jo.has("section")) sectiontag = jo.getAsJsonPrimitive("section").getAsString();
        if (jo.has("timestamp_created")) timestamp_created = jo.getAsJsonPrimitive("timestamp_created").getAsLong();
        if (jo.has("timestamp_edited")) timestamp_edited = jo.getAsJsonPrimitive("timestamp_edited").getAsLong();
        return true;
    }

    //a merge from the data file: structure is what the user set up, data what the entry records
    public void copymerge_structure(EntryObject eobj) {
        // Guid and timestamps are kept; only the user's setup is taken over.
        displaylabel = eobj.displaylabel;
        infotext = eobj.infotext;
        sectiontag = eobj.sectiontag;
    }

    public void copymerge_data(EntryObject eobj) {
        // The edit time is the only data the base type records.
        timestamp_edited = eobj.timestamp_edited;
    }

    //----------------------------------------------------------------------------------------------
    //hooks the manager calls
    //before sections are built, on every entry
    public void OnPreBuildSections() {
    }

    //before sections are built, once per entry type (on the registered prototype)
    public void notifyEntryObjectClassTypeObjectAboutOnPreBuildSections() {
    }

    //periodic check: 0 nothing changed, 1 the row needs a data refresh, 2 the list needs a rebuild
    int changeCheck_RefreshForNonTimerChanges() {
        return 0;
    }

    //after the options may have changed: 0 nothing, 1 refresh the row, 2 rebuild the list
    int changeCheck_AfterPreferencesUpdateCheckNeedsRebuild() {
        return 0;
    }

    //how often (ms) this entry's shown state can change on its own; 0 never
    long calcNextWidgetShouldCheckInterval() {
        // The base entry never changes its shown state by itself.
        return 0;
    }

    public boolean resetValue() {
        // False: there was nothing to reset.
        return false;
    }

    //----------------------------------------------------------------------------------------------
    //timers
    public void setupTimers() {
    }

    void updateTimerDetails() {
    }

    //the entry's row became visible or hidden
    public void updateTimers_Visible(boolean parentIsVisible) {
        // The base type only records visibility; types with timers also start or stop them here.
        recentViewVisibility = parentIsVisible;
    }

    //the entry's data changed in a way its timers depend on
    public void updateTimers_Generic() {
    }

    public void triggerTimer(ETimerItem timer) {
        // Types that own timers override this. The base type only logs the call.
        EntryManager.logMessage("Timer " + timer.get_timerTag() + " of " + get_displaylabel() + " has no handler");
    }

    //extras an offline alarm (and its notification) for this timer carries to the app
    public void scheduleAndroidOfflineAlarm_AddExtras(ETimerItem item, Bundle bundleP) {
    }
}
