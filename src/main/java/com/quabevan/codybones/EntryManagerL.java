/*
 * Keeps a list's entries and drives everything built from them: the data file, the sections and
 * their rows, the edit dialogs, timers, notifications and offline alarms. Registered prototypes
 * (set up in init) make entries from the file's JSON, and a syncd load merges the file into the
 * live list by guid. rebuildSections groups entries into a Reminders section plus one section per
 * top-level tag, and rebuildViews draws the sidebar and the selected section's rows, reusing rows
 * where it can. onScreenResume and onScreenPause hand reminders back and forth between the in-app
 * timer manager and Android alarms, and run a self-rescheduling change check only while the screen
 * shows. Edits, deletes and resets each mark the data dirty, rebuild the sections, tell widgets
 * and save.
 */
package com.quabevan.codybones;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * The list layer's manager: the entry objects of its data file, the sections built from them
 * (sidebar) and the selected section's rows, the edit and view dialogs, the entries' timers, their
 * notifications and, while the list screen is away, the offline alarms standing in for them.
 */
public class EntryManagerL extends EntryManager {
    static final String DEF_JsonKey_Entries = "entries";
    static final String DEF_JsonKey_ClassId = "classid";
    static final String DEF_JsonKey_ClassVersion = "classversion";
    static final String DEF_SpecialSectionGuid_Reminders = "special_reminders";
    static final String DEF_SectionGuidPrefix = "section:";
    static final String DEF_NotificationChannelId = "codybones_reminders";
    /**
     * One hour (60 * 60 * 1000 = 3,600,000 ms), the upper bound on how long the change check may
     * wait between runs.
     */
    static final long DEF_MaxCheckIntervalMs = 60 * 60 * 1000L;

    /**
     * Each prototype's position in this list becomes its view id, so the order of registration
     * matters.
     */
    ArrayList<EntryObject> entrytypes = new ArrayList<EntryObject>(); //one prototype per registered type
    /**
     * The live entries; the data file writes them in this order.
     */
    EntryObjectListA entryobjects = new EntryObjectListA();
    /**
     * Rebuilt from scratch by rebuildSections; index 0 is the Reminders section.
     */
    ArrayList<SectionObject> sections = new ArrayList<SectionObject>();
    /**
     * The empty start value matches no section, because every guid is either the Reminders guid or
     * starts with the section prefix, so the first rebuildSections replaces it.
     */
    String selectedSectionGuid = "";

    /**
     * The entry in the open edit dialog and its row; the row is null for an entry being added.
     */
    EntryObject lastEditEntryObject = null;
    View lastEditEntryView = null;

    ETimerManager timermanager = new ETimerManager();
    /**
     * True between onScreenResume and onScreenPause; it gates the change check and the entries'
     * visible timers.
     */
    boolean screenVisible = false;
    /**
     * Bound to the main looper, so checks run on the UI thread and may touch views.
     */
    Handler checkhandler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself after every run, which makes a loop; the loop ends when
     * scheduleChangeCheck finds the screen hidden or no entry asking for checks.
     */
    Runnable changechecker = new Runnable() {
        public void run() {
            runChangeCheck();
            scheduleChangeCheck();
        }
    };

    /**
     * Held only in memory; the data file does not include these values.
     */
    HashMap<String, Integer> uservalues = new HashMap<String, Integer>();
    /**
     * Rows of the selected section only; rows of other sections are dropped on each rebuild.
     */
    HashMap<String, View> rowviews = new HashMap<String, View>(); //entry rows by guid, reused while their type and layout stay
    /**
     * Target of the notification tap intent; set_MainActivityClass can replace it.
     */
    Class mainActivityClass = CodyBonesMainActivityL.class;
    /**
     * Receiver of the offline alarm broadcasts; set_AlarmReceiverClass can replace it.
     */
    Class alarmReceiverClass = EmAlarmReceiver.class;

    public EntryManagerL() {
    }

    @Override
    public EntryManager makeEntryManager() { return new EntryManagerL(); }

    @Override
    public CodyBonesPreferenceHelper makePreferenceHelper() { return new CodyBonesPreferenceHelperL(); }

    public CodyBonesPreferenceHelperL get_prefhelperl() { return (CodyBonesPreferenceHelperL) get_prefhelper(); }

    @Override
    public void init(Activity p_activity, String p_ownername, ViewGroup p_sectionsview, ViewGroup p_entriesview,
                     Context p_context, String p_datafilename, boolean p_isMainApp) {
        // Registration comes after the base init. Loading depends on these prototypes: an entry
        // whose class id has no registered prototype is skipped.
        super.init(p_activity, p_ownername, p_sectionsview, p_entriesview, p_context, p_datafilename, p_isMainApp);
        registerEntryObjectTypes();
    }

    //the list's data file, apart from the app's own
    public static String get_default_datafilename(Context context) {
        return context.getString(R.string.list_datafilename);
    }

    //----------------------------------------------------------------------------------------------
    //entry types
    public void registerEntryObjectTypes() {
        // Call order fixes the view ids: LastTime gets 0, ProgressBar 1, SimpleString 2.
        registerEntryObjectType(new EntryObject_LastTime(this));
        registerEntryObjectType(new EntryObject_ProgressBar(this));
        registerEntryObjectType(new EntryObject_SimpleString(this));
    }

    public void registerEntryObjectType(EntryObject prototype) {
        // The id is the list size before the add, so the first prototype gets 0 and each later one
        // the next number.
        prototype.set_class_uniqueviewid(entrytypes.size());
        entrytypes.add(prototype);
    }

    public ArrayList<EntryObject> get_entrytypes() { return entrytypes; }

    /**
     * Linear search by class id; returns null when no prototype is registered under it.
     */
    EntryObject findEntryObjectType(String classid) {
        for (EntryObject proto : entrytypes) {
            if (proto.get_class_uniqueidstr().equals(classid)) return proto;
        }
        return null;
    }

    public EntryObjectListA get_entryobjects() { return entryobjects; }

    /**
     * Linear search; returns the first entry with this guid, or null.
     */
    public EntryObject findEntryObjectByGuidstring(String guid) {
        for (EntryObject eobj : entryobjects) {
            if (eobj.get_guidstring().equals(guid)) return eobj;
        }
        return null;
    }

    public ETimerManager get_timermanager() { return timermanager; }

    public String[] get_rstringarray(int resid) { return context.getResources().getStringArray(resid); }

    public void set_MainActivityClass(Class p_class) { mainActivityClass = p_class; }
    public void set_AlarmReceiverClass(Class p_class) { alarmReceiverClass = p_class; }

    //----------------------------------------------------------------------------------------------
    //options
    public int get_current_granularity_level_asnicetimelevel() {
        // Clamps the option to 0..3, so 5 gives 3 and -1 gives 0; the result is safe to use as an
        // index into the nice-time unit table.
        return Math.max(0, Math.min(get_prefhelperl().get_option_granularity(), 3));
    }

    //the length of the granularity's unit
    public long get_current_graularity_timerinterval_granularity() {
        // Looks up the unit length for the clamped level in ETimerManager.DEF_NiceTimeUnitsMs.
        return ETimerManager.DEF_NiceTimeUnitsMs[get_current_granularity_level_asnicetimelevel()];
    }

    //how often shown states are checked: the granularity's unit, at most an hour
    public long get_current_graularity_timerinterval() {
        // Any unit longer than an hour is capped at 3,600,000 ms; shorter units pass through
        // unchanged.
        return Math.min(get_current_graularity_timerinterval_granularity(), DEF_MaxCheckIntervalMs);
    }

    public void reScaleFontSizeByIdForTextView(View view, int resid) {
        TextView textview = (TextView) view.findViewById(resid);
        if (textview == null) return;
        // Multiplies the size the view already has, so calling this twice on the same view scales
        // it twice.
        textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, textview.getTextSize() * get_prefhelperl().get_userFontScaleSize());
    }

    //the widest label of the given type's entries, measured with the reference view's paint
    public int calcMaxTextViewLabelWidthForEntryTypeClass(TextView referenceTextView, String classid, boolean remote) {
        // The reference view's paint carries its font and size, so measured widths match what that
        // view would draw.
        Paint paint = referenceTextView.getPaint();
        float maxwidth = 0;
        for (EntryObject eobj : entryobjects) {
            // Only entries of the given class id are measured.
            if (eobj.get_class_uniqueidstr().equals(classid)) maxwidth = Math.max(maxwidth, paint.measureText(eobj.get_displaylabel()));
        }
        // Rounds up and adds horizontal padding: a widest label of 80.4 px with 8 px on each side
        // gives 81 + 16 = 97. When no entry has the type, only the padding is returned.
        return (int) Math.ceil(maxwidth) + referenceTextView.getPaddingLeft() + referenceTextView.getPaddingRight();
    }

    //values kept for the manager's lifetime (e.g. measured widths)
    public void save_userValue_int(String key, int val) { uservalues.put(key, val); }
    public int load_userValue_int(String key, int defval) {
        // A missing key returns defval; a stored value is unboxed.
        Integer val = uservalues.get(key);
        return (val == null) ? defval : val;
    }

    //----------------------------------------------------------------------------------------------
    //data file
    @Override
    public boolean saveDataToStream_syncd_AppAddToJson(JsonObject jsonobj) throws Exception {
        // The base class writes its part first; entries then go under their own key in list order.
        super.saveDataToStream_syncd_AppAddToJson(jsonobj);
        JsonArray entries = new JsonArray();
        for (EntryObject eobj : entryobjects) {
            JsonObject jo = new JsonObject();
            // Class id and version go in ahead of the entry's own fields; loading reads them back
            // to pick the prototype and the format.
            jo.addProperty(DEF_JsonKey_ClassId, eobj.get_class_uniqueidstr());
            jo.addProperty(DEF_JsonKey_ClassVersion, eobj.get_class_versionid());
            eobj.serializeToJsonObject(jo);
            entries.add(jo);
        }
        jsonobj.add(DEF_JsonKey_Entries, entries);
        return true;
    }

    /**
     * Entries are made by their registered type (unknown types are skipped). A syncd load merges
     * the file into the live entries by guid: an entry the file holds at least as recently edited
     * takes its structure and data; entries gone from the file go.
     */
    @Override
    public boolean loadDataFromStream_syncd_AppGetFromJson(JsonObject jsonobj, Boolean is_syncd) throws Exception {
        super.loadDataFromStream_syncd_AppGetFromJson(jsonobj, is_syncd);
        ArrayList<EntryObject> loaded = new ArrayList<EntryObject>();
        // A file without the key loads as empty. On a syncd load this also means every live entry
        // is dropped.
        JsonArray entries = jsonobj.has(DEF_JsonKey_Entries) ? jsonobj.getAsJsonArray(DEF_JsonKey_Entries) : new JsonArray();
        for (JsonElement element : entries) {
            JsonObject jo = element.getAsJsonObject();
            // The class id is required: an entry without it makes the load throw rather than be
            // skipped.
            String classid = jo.getAsJsonPrimitive(DEF_JsonKey_ClassId).getAsString();
            // Entries written without a version are read as version 1.
            int versionid = jo.has(DEF_JsonKey_ClassVersion) ? jo.getAsJsonPrimitive(DEF_JsonKey_ClassVersion).getAsInt() : 1;
            EntryObject prototype = findEntryObjectType(classid);
            if (prototype == null) {
                logError("Skipping entry of unknown type " + classid);
                continue;
            }
            // A fresh instance of the registered type; its deserializer fills it from the JSON.
            EntryObject eobj = prototype.makeNewEntryObject(this);
            eobj.deserializeFromJsonObject(jo, classid, versionid);
            loaded.add(eobj);
        }

        ArrayList<EntryObject> result = new ArrayList<EntryObject>();
        for (EntryObject fileobj : loaded) {
            // Only a syncd load matches file entries to live ones; otherwise every file entry
            // replaces the live list as new.
            EntryObject live = is_syncd ? findEntryObjectByGuidstring(fileobj.get_guidstring()) : null;
            // A guid match of a different type is not merged; the file's object is taken as it is.
            if (live == null || !live.get_class_uniqueidstr().equals(fileobj.get_class_uniqueidstr())) {
                result.add(fileobj);
                continue;
            }
            // Ties go to the file: an equal edit timestamp still copies structure and data into
            // the live entry. An older file copy leaves the live entry untouched. Either way the
            // live object is kept, so views and timers that reference it stay valid.
            if (fileobj.get_timestamp_edited() >= live.get_timestamp_edited()) {
                live.copymerge_structure(fileobj);
                live.copymerge_data(fileobj);
            }
            result.add(live);
        }
        // Live entries absent from the result, whether removed from the file or replaced by a
        // different-typed object, lose their timers before the list is swapped.
        for (EntryObject old : entryobjects) {
            if (!result.contains(old)) dropTimers(old);
        }
        // Cleared and refilled in place, so anyone holding the list from get_entryobjects sees the
        // new contents.
        entryobjects.clear();
        entryobjects.addAll(result);
        // Every entry, merged or new, sets its timers up again from its current data.
        for (EntryObject eobj : entryobjects) eobj.updateTimers_Generic();
        return true;
    }

    //saves now when asked to or when anything changed; widgets are told
    public void considerAutoSaveData(boolean flag_force) {
        // A forced save happens even when nothing is dirty. Widgets are told only when a save
        // actually happened.
        boolean saved = flag_force ? saveDataToDefaultFile() : saveDataToDefaultFile_ifDirty();
        if (saved) notifyWidgets();
    }

    void notifyWidgets() {
        // With no widget provider class there is nothing to tell.
        if (get_WidgetProviderClass() != null)
            notifyWidgetsToRefreshForceUpdate(context, get_WidgetProviderClass().getName(), get_WidgetProviderClass());
    }

    //----------------------------------------------------------------------------------------------
    //sections
    public String get_specialsectionguid_reminders() { return DEF_SpecialSectionGuid_Reminders; }

    public ArrayList<SectionObject> get_sections() { return sections; }

    static String calcTopTag(String tag) {
        // Splits at the first slash: "Work/Urgent" gives "Work", a tag without a slash is used
        // whole, and either result is trimmed.
        int slash = tag.indexOf('/');
        return (slash < 0) ? tag.trim() : tag.substring(0, slash).trim();
    }

    static String calcSubTag(String tag) {
        // Everything after the first slash, trimmed: "Work/Urgent" gives "Urgent", "a/b/c" gives
        // "b/c", and no slash gives "".
        int slash = tag.indexOf('/');
        return (slash < 0) ? "" : tag.substring(slash + 1).trim();
    }

    //sections group their tags ignoring case: the guid is the one of the section the tag falls in
    public String calcSectionGuidForEntryObject(EntryObject eobj) {
        // Tag "work/x" gives "section:work"; if a section "section:Work" exists, that spelling is
        // returned instead, so findSection can find it. With no matching section the built guid is
        // returned as it is.
        String guid = DEF_SectionGuidPrefix + calcTopTag(eobj.get_sectiontag());
        for (SectionObject section : sections) {
            if (section.get_guidstring().equalsIgnoreCase(guid)) return section.get_guidstring();
        }
        return guid;
    }

    /**
     * Reminders first (entries whose reminder came due), then one section per top-level tag (the
     * part before "/"; no tag files under the default section), alphabetically. Inside a section
     * the entries of the plain tag come first, then each sub-tag behind its section starter; each
     * section is sorted by the sort option.
     */
    public void rebuildSections() {
        // Prototypes are told before entries, and both run before any grouping reads entry state.
        for (EntryObject prototype : entrytypes) prototype.notifyEntryObjectClassTypeObjectAboutOnPreBuildSections();
        for (EntryObject eobj : entryobjects) eobj.OnPreBuildSections();

        sections.clear();
        // Reminders is built first and kept even when empty, so it always sits at index 0.
        SectionObject reminders = new SectionObject(this);
        reminders.set_guidstring(get_specialsectionguid_reminders());
        reminders.set_displaylabel(get_rstring(R.string.specialSectionTitleReminders));
        reminders.set_infotext(get_rstring(R.string.specialSectionInfoReminders));
        reminders.set_isAutoSection(true);
        sections.add(reminders);

        // Case-insensitive maps: "Work" and "work" end up in one section, named after the spelling
        // met first. Keys iterate alphabetically ignoring case, so the untagged "" group comes
        // first among the tag sections.
        TreeMap<String, TreeMap<String, ArrayList<EntryObject>>> tags = new TreeMap<String, TreeMap<String, ArrayList<EntryObject>>>(String.CASE_INSENSITIVE_ORDER);
        for (EntryObject eobj : entryobjects) {
            // A reminder entry is added here and also stays in its tag section below, so it shows
            // in both.
            if (eobj.shouldShowInRemindersCategory) reminders.add_ContainedEntryObject(eobj, true, true, false);
            String top = calcTopTag(eobj.get_sectiontag());
            if (!tags.containsKey(top)) tags.put(top, new TreeMap<String, ArrayList<EntryObject>>(String.CASE_INSENSITIVE_ORDER));
            TreeMap<String, ArrayList<EntryObject>> subs = tags.get(top);
            String sub = calcSubTag(eobj.get_sectiontag());
            if (!subs.containsKey(sub)) subs.put(sub, new ArrayList<EntryObject>());
            subs.get(sub).add(eobj);
        }
        // One section per top-level tag; its guid uses the prefix plus the tag spelling the map
        // kept.
        for (String top : tags.keySet()) {
            SectionObject section = new SectionObject(this);
            section.set_sectiontagstring(top);
            section.set_guidstring(DEF_SectionGuidPrefix + top);
            // An untagged group gets the default label instead of an empty one.
            section.set_displaylabel(top.equals("") ? get_rstring(R.string.sectionDefaultLabel) : top);
            section.set_isAutoSection(true);
            // Sub-tag keys also sort with "" first, so the plain tag's entries come before any
            // starter.
            for (String sub : tags.get(top).keySet()) {
                if (!sub.equals("")) {
                    // Starters exist only inside the section; they are never added to
                    // entryobjects, so they are not saved. Their guid, such as
                    // "section:Work/Urgent", is what gotoSection matches.
                    EntryObject_SectionStarter starter = new EntryObject_SectionStarter(this);
                    starter.set_displaylabel(sub);
                    starter.set_guidstring(DEF_SectionGuidPrefix + top + "/" + sub);
                    section.add_ContainedEntryObject(starter, false, false, false);
                }
                for (EntryObject eobj : tags.get(top).get(sub)) section.add_ContainedEntryObject(eobj, true, true, false);
            }
            sections.add(section);
        }
        // Runs for Reminders too; the info header is added before sorting.
        for (SectionObject section : sections) {
            section.add_infotextheader();
            section.doSort(get_prefhelperl().get_option_sort_method());
        }
        // When the selected section has vanished, or nothing was selected yet, the first tag
        // section is chosen, or Reminders when there are no tag sections.
        if (findSection(selectedSectionGuid) == null)
            selectedSectionGuid = (sections.size() > 1) ? sections.get(1).get_guidstring() : reminders.get_guidstring();
    }

    public SectionObject findSection(String guid) {
        for (SectionObject section : sections) {
            if (section.get_guidstring().equals(guid)) return section;
        }
        return null;
    }

    /**
     * Null when the selected guid matches no section.
     */
    public SectionObject get_selectedSection() { return findSection(selectedSectionGuid); }

    /**
     * Rebuilds the sections and, on a screen, the sidebar and the selected section's rows; widgets
     * are told.
     */
    public void rebuildEntriesAndNotifyChangedPages(String reason) {
        logDebug("Rebuilding entries: " + reason);
        rebuildSections();
        rebuildViews();
        notifyWidgets();
    }

    void rebuildViews() {
        // Without both containers only the section data gets rebuilt, and entry visibility is not
        // updated here.
        if (sectionsview == null || entriesview == null) return;
        sectionsview.removeAllViews();
        for (SectionObject section : sections) {
            View view = section.buildLayoutView(context);
            // The selection flag is set before filling, so the row can be drawn as selected.
            section.set_is_selected(section.get_guidstring().equals(selectedSectionGuid));
            section.FillViewWithData(view);
            final String guid = section.get_guidstring();
            // Captures the guid, not the section object, so a click after a later rebuild still
            // selects the matching new section.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { selectSection(guid); }
            });
            sectionsview.addView(view);
        }

        entriesview.removeAllViews();
        // Cleared for every entry, so only rows in the selected section end up with a current
        // view.
        for (EntryObject eobj : entryobjects) eobj.recentView = null;
        HashMap<String, View> keptrows = new HashMap<String, View>();
        for (EntryObject eobj : get_selectedSection().get_containedentrycache()) {
            // The reuse key joins the type's view id and the layout id. A cached row is reused
            // only when both still match; otherwise a new row is built and tagged.
            String viewkey = eobj.get_class_uniqueviewid() + ":" + eobj.get_layout_entry_viewid();
            View row = rowviews.get(eobj.get_guidstring());
            if (row == null || !viewkey.equals(row.getTag(R.id.tagKey_RowViewType))) {
                row = eobj.buildLayoutView(context);
                row.setTag(R.id.tagKey_RowViewType, viewkey);
            }
            // Reused rows are refilled too, so they show current data.
            eobj.fillViewWithData(row);
            eobj.recentView = row;
            keptrows.put(eobj.get_guidstring(), row);
            entriesview.addView(row);
        }
        // Rows of entries that are no longer shown leave the cache, so switching sections builds
        // them again.
        rowviews = keptrows;
        // Runs after the rows exist, so visible timers start only for entries now on screen.
        updateEntryVisibility();
    }

    public void selectSection(String guid) {
        // An unknown guid is ignored and leaves the current view as it is.
        if (findSection(guid) == null) return;
        selectedSectionGuid = guid;
        rebuildViews();
    }

    //a section by its guid, a sub-section by its starter's guid, else by its label
    public boolean gotoSection(String guid, String label) {
        // First pass: a section guid selects that section; a starter guid selects the section
        // containing the starter.
        for (SectionObject section : sections) {
            if (section.get_guidstring().equals(guid)) { selectSection(guid); return true; }
            for (EntryObject eobj : section.get_containedentrycache()) {
                if ((eobj instanceof EntryObject_SectionStarter) && eobj.get_guidstring().equals(guid)) { selectSection(section.get_guidstring()); return true; }
            }
        }
        // Fallback: the first section whose label matches exactly, including case.
        for (SectionObject section : sections) {
            if (section.get_displaylabel().equals(label)) { selectSection(section.get_guidstring()); return true; }
        }
        return false;
    }

    //shows the entry in the given section if that holds it, else in its own; optionally opens it
    public boolean gotoEntry(String entryguid, String sectionguid, boolean openentry) {
        EntryObject eobj = findEntryObjectByGuidstring(entryguid);
        if (eobj == null) return false;
        SectionObject section = findSection(sectionguid);
        // A missing section, or one that doesn't contain the entry, falls back to the entry's own
        // tag section.
        if (section == null || !section.get_containedentrycache().contains(eobj)) section = findSection(calcSectionGuidForEntryObject(eobj));
        selectSection(section.get_guidstring());
        // finishActivityOnClose is passed as true, so the activity finishes when this view dialog
        // closes.
        if (openentry) viewEntryObject(eobj, true);
        return true;
    }

    //----------------------------------------------------------------------------------------------
    //the list screen coming and going
    void updateEntryVisibility() {
        SectionObject selected = get_selectedSection();
        for (EntryObject eobj : entryobjects) {
            // An entry counts as visible only while the screen shows and the selected section
            // contains it; every other entry gets false.
            eobj.updateTimers_Visible(screenVisible && selected != null && selected.get_containedentrycache().contains(eobj));
        }
    }

    //timers run in the app now, so the offline alarms are dropped; options may have changed
    public void onScreenResume() {
        // Alarms are cancelled before the in-app timers start, so a reminder isn't handled by
        // both.
        cancelAndroidOfflineAlarms();
        screenVisible = true;
        timermanager.start();
        updateEntryVisibility();
        // Result levels: 1 refreshes just that entry's row, 2 or more needs a full rebuild. Taking
        // the maximum gives at most one rebuild for all entries.
        int need = 0;
        for (EntryObject eobj : entryobjects) {
            int result = eobj.changeCheck_AfterPreferencesUpdateCheckNeedsRebuild();
            if (result == 1) eobj.forceViewRefreshData(null);
            need = Math.max(need, result);
        }
        if (need >= 2) rebuildEntriesAndNotifyChangedPages("preferences");
        // Starts the change-check loop, now that the screen counts as visible.
        scheduleChangeCheck();
    }

    //hidden: update timers stop, data is saved and pending reminders become offline alarms
    public void onScreenPause() {
        // Order matters: entries drop their visible state, timers stop, the check loop is
        // cancelled, dirty data is saved, and the still-pending reminders become alarms.
        screenVisible = false;
        updateEntryVisibility();
        timermanager.stop();
        checkhandler.removeCallbacks(changechecker);
        saveDataToDefaultFile_ifDirty();
        scheduleAndroidOfflineAlarms();
    }

    //while the screen shows, entries are checked as often as the most frequent of them asks
    void scheduleChangeCheck() {
        // Removes any pending run first, so at most one check is ever queued.
        checkhandler.removeCallbacks(changechecker);
        if (!screenVisible) return;
        long interval = 0;
        for (EntryObject eobj : entryobjects) {
            long entryinterval = eobj.calcNextWidgetShouldCheckInterval();
            // Takes the smallest positive interval: entries asking for 60,000 and 3,600,000 give
            // 60,000. Zero or negative means the entry asks for no checks, and if none asks, the
            // loop stops.
            if (entryinterval > 0 && (interval == 0 || entryinterval < interval)) interval = entryinterval;
        }
        if (interval > 0) checkhandler.postDelayed(changechecker, interval);
    }

    void runChangeCheck() {
        int need = 0;
        // Walks a copy, so a check that changes the entry list doesn't disturb the loop.
        for (EntryObject eobj : new ArrayList<EntryObject>(entryobjects)) {
            int result = eobj.changeCheck_RefreshForNonTimerChanges();
            if (result == 1) eobj.forceViewRefreshData(null);
            need = Math.max(need, result);
        }
        // A rebuild already tells widgets; at level 1 rows were refreshed one by one, so only
        // widgets still need telling.
        if (need >= 2) rebuildEntriesAndNotifyChangedPages("change check");
        else if (need == 1) notifyWidgets();
    }

    //resets every entry of the selected section, after asking
    public void resetSelectedSectionWithConfirmation() {
        // Captured when the dialog opens, so confirming resets that section even if the selection
        // changes meanwhile.
        final SectionObject section = get_selectedSection();
        confirmThenAct(get_rstring(R.string.dialogTitleConfirmReset), get_rstring(R.string.dialogTextConfirmReset), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                boolean changed = false;
                // "|=" doesn't short-circuit, so every entry is reset, not just those before the
                // first change.
                for (EntryObject eobj : section.get_containedentrycache()) changed |= eobj.resetValue();
                if (changed) {
                    rebuildEntriesAndNotifyChangedPages("reset");
                    considerAutoSaveData(false);
                }
            }
        }, null);
    }

    //----------------------------------------------------------------------------------------------
    //dialogs
    public EntryObject get_lastEditEntryObject() { return lastEditEntryObject; }
    public View get_lastEditEntryView() { return lastEditEntryView; }

    public void release_lastEditEntryObject() {
        // Clears both, so a later edit-dialog lookup finds nothing pending.
        lastEditEntryObject = null;
        lastEditEntryView = null;
    }

    //a new entry of the prototype's type, filed under the selected section, in the edit dialog
    public void addNewEntryObject(EntryObject prototype) {
        // The new entry isn't in entryobjects until doneObjectEditSave adds it, so cancelling the
        // dialog leaves the list unchanged.
        EntryObject eobj = prototype.makeNewEntryObject(this);
        SectionObject selected = get_selectedSection();
        // Reminders is not a tag, so an entry added there keeps the prototype's own tag.
        if (selected != null && !selected.get_guidstring().equals(get_specialsectionguid_reminders()))
            eobj.set_sectiontag(selected.get_sectiontagstring());
        lastEditEntryObject = eobj;
        lastEditEntryView = null;
        showEditDialog(eobj, get_rstring(R.string.dialogTitleAdd) + " " + eobj.get_class_displayhintlabel(), true);
    }

    public void editEntryObject(EntryObject eobj, View view) {
        lastEditEntryObject = eobj;
        lastEditEntryView = view;
        showEditDialog(eobj, get_rstring(R.string.buttonEdit) + " " + eobj.get_displaylabel(), false);
    }

    void showEditDialog(EntryObject eobj, String title, boolean isnew) {
        Bundle args = new Bundle();
        args.putString("dialogtitle", title);
        args.putBoolean("flag_objectisnew", isnew);
        // A new entry has no place in entryobjects yet, so no guid is passed for it.
        if (!isnew) args.putString("eobjGuidString", eobj.get_guidstring());
        EditDialogFragment fragment = new EditDialogFragment();
        fragment.setArguments(args);
        fragment.show(activity.getFragmentManager(), "edit");
    }

    public void viewEntryObject(EntryObject eobj, boolean finishActivityOnClose) {
        Bundle args = new Bundle();
        args.putString("dialogtitle", eobj.get_displaylabel());
        args.putString("eobjGuidString", eobj.get_guidstring());
        args.putBoolean("finishActivityOnClose", finishActivityOnClose);
        ViewObjectDialogFragment fragment = new ViewObjectDialogFragment();
        fragment.setArguments(args);
        fragment.show(activity.getFragmentManager(), "view");
    }

    /**
     * OK in the edit dialog: the edits are stored, a new entry joins the list, its timers follow
     * the edit, and the list shows the section it is in now.
     */
    public void doneObjectEditSave(EntryObject eobj, View view, View subview, boolean flag_objectisnew) {
        // Edits are stored before the entry joins the list, and timers are redone after both, so
        // they reflect the edited values.
        eobj.saveEditsFromView(subview);
        if (flag_objectisnew) entryobjects.add(eobj);
        release_lastEditEntryObject();
        eobj.updateTimers_Generic();
        set_dirty_structure("edited " + eobj.get_displaylabel(), true);
        rebuildEntriesAndNotifyChangedPages("edit saved");
        // Checked after the rebuild: if the edit moved the entry to another tag, the list switches
        // to that section.
        if (!get_selectedSection().get_containedentrycache().contains(eobj)) selectSection(calcSectionGuidForEntryObject(eobj));
        considerAutoSaveData(false);
    }

    public void deleteVisibleEntryObjectWithConfirmation(final EntryObject eobj, View view) {
        confirmThenAct(get_rstring(R.string.dialogTitleConfirmDelete), eobj.get_displaylabel(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Removed from the list first, then its timers go, so neither a rebuild nor the
                // timer manager keeps a reference to it.
                entryobjects.remove(eobj);
                dropTimers(eobj);
                set_dirty_structure("deleted " + eobj.get_displaylabel(), true);
                rebuildEntriesAndNotifyChangedPages("deleted");
                considerAutoSaveData(false);
            }
        }, null);
    }

    void dropTimers(EntryObject eobj) {
        for (ETimerItem item : timermanager.get_timersForEntryObject(eobj)) timermanager.removeTimer(item);
    }

    public void confirmThenAct(String title, String text, DialogInterface.OnClickListener onconfirm, DialogInterface.OnClickListener oncancel) {
        // A null listener for either button just closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(get_rstring(R.string.buttonOk), onconfirm)
                .setNegativeButton(get_rstring(R.string.buttonCancel), oncancel)
                .show();
    }

    //----------------------------------------------------------------------------------------------
    //notifications and offline alarms

    /**
     * Posts a notification for the entry; tapping it opens the main activity with the extras the
     * entry's timers add (e.g. go to the Reminders section).
     */
    public void createInternalNotification(String message, String kind, EntryObject eobj) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle extras = new Bundle();
        // Each of the entry's timers adds its own extras, which the tapped activity receives.
        for (ETimerItem item : timermanager.get_timersForEntryObject(eobj)) eobj.scheduleAndroidOfflineAlarm_AddExtras(item, extras);
        Intent intent = new Intent(context, mainActivityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The data URI, built from the entry guid and the kind, keeps intents for different
        // entries and kinds distinct, because extras are ignored when PendingIntents are matched.
        // FLAG_UPDATE_CURRENT then refreshes the extras of an existing match.
        intent.setData(Uri.fromParts("codybones", eobj.get_guidstring(), kind));
        intent.putExtras(extras);
        PendingIntent tap = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Channels exist from API 26; creating an existing channel again does nothing.
            nm.createNotificationChannel(new NotificationChannel(DEF_NotificationChannelId, get_rstring(R.string.notificationChannelName), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, DEF_NotificationChannelId);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ic_menu_edit)
                .setContentTitle(eobj.get_displaylabel())
                .setContentText(message)
                .setContentIntent(tap)
                .setAutoCancel(true);
        // Tag and id are the entry guid and the kind's hash, so a newer notification of the same
        // kind for the same entry replaces the older one.
        nm.notify(eobj.get_guidstring(), kind.hashCode(), builder.build());
    }

    PendingIntent makeOfflineAlarmIntent(ETimerItem item, Bundle extras) {
        Intent intent = new Intent(context, alarmReceiverClass);
        // The URI from entry guid and timer tag makes each timer's PendingIntent distinct;
        // cancelling with an equal URI finds it whatever extras it carries.
        intent.setData(Uri.fromParts("codybones", item.get_entryObject().get_guidstring(), item.get_timerTag()));
        intent.putExtras(extras);
        intent.putExtra(get_rstring(R.string.bundleVarname_cbDataFileName), datafilename);
        intent.putExtra(get_rstring(R.string.bundleVarname_cbGotoEntryGuid), item.get_entryObject().get_guidstring());
        intent.putExtra(get_rstring(R.string.bundleVarname_cbTimerTag), item.get_timerTag());
        intent.putExtra(get_rstring(R.string.bundleVarname_cbAlarmMessage), item.get_alarmNotificationMessage());
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    //every pending one-shot timer (reminder) becomes an alarm at its time, carrying its extras
    public void scheduleAndroidOfflineAlarms() {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Each pending one-shot timer is scheduled at its wall-clock time with RTC_WAKEUP, which
        // can wake the device.
        for (ETimerItem item : timermanager.get_pendingOneShotTimers()) {
            Bundle extras = new Bundle();
            item.get_entryObject().scheduleAndroidOfflineAlarm_AddExtras(item, extras);
            am.set(AlarmManager.RTC_WAKEUP, item.get_timeScheduled(), makeOfflineAlarmIntent(item, extras));
        }
    }

    public void cancelAndroidOfflineAlarms() {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An empty bundle is enough, because extras take no part in matching the scheduled
        // PendingIntent.
        for (ETimerItem item : timermanager.get_pendingOneShotTimers()) am.cancel(makeOfflineAlarmIntent(item, new Bundle()));
    }

    /**
     * An offline alarm for one entry (its timers were set up as the file loaded): those due now
     * fire (for a reminder: notification, recorded reminder, next one scheduled); the remaining
     * reminders are set as alarms again. False when the entry is gone or nothing was due.
     */
    public boolean handleOfflineAlarm(String entryguid) {
        EntryObject eobj = findEntryObjectByGuidstring(entryguid);
        if (eobj == null) return false;
        // Fires only this entry's timers that are due now; the result says whether any fired.
        boolean fired = timermanager.triggerDueTimers(eobj);
        // Reschedules alarms for the pending one-shot timers of every entry, not just this one.
        scheduleAndroidOfflineAlarms();
        return fired;
    }
}
