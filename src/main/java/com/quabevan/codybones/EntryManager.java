package com.quabevan.codybones;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Base manager of an app's data: owns the preference helper, the JSON data file and the link to
 * the app's widget provider. Apps extend it and add their own data through the
 * saveDataToStream_syncd_AppAddToJson / loadDataFromStream_syncd_AppGetFromJson hooks.
 */
public class EntryManager {
    static final String LOGTAG = "CodyBones";
    /**
     * Written into every saved file as "dataversion".
     */
    static final int DEF_DataFileVersion = 1;

    Activity activity = null;
    String ownername = "";
    ViewGroup sectionsview = null;
    ViewGroup entriesview = null;
    Context context = null;
    String datafilename = "";
    boolean isMainApp = true;

    String prefFileName = null;
    boolean preferencesCached = false;
    CodyBonesPreferenceHelper prefhelper = null;
    Class widgetProviderClass = null;

    boolean dirty_structure = false;
    String dirty_reason = "";

    public EntryManager() {
    }

    //logging
    public static void logMessage(String msg) { Log.i(LOGTAG, msg); }
    public static void logError(String msg) { Log.e(LOGTAG, msg); }
    public static void logDebug(String msg) { Log.d(LOGTAG, msg); }

    //factories the app's subclass overrides
    public EntryManager makeEntryManager() { return new EntryManager(); }
    public CodyBonesPreferenceHelper makePreferenceHelper() { return new CodyBonesPreferenceHelper(); }

    /**
     * The two view groups are where a list manager draws its sections and entries; managers
     * without a list (and widgets) pass null.
     */
    public void init(Activity p_activity, String p_ownername, ViewGroup p_sectionsview, ViewGroup p_entriesview,
                     Context p_context, String p_datafilename, boolean p_isMainApp) {
        activity = p_activity;
        ownername = p_ownername;
        sectionsview = p_sectionsview;
        entriesview = p_entriesview;
        context = p_context;
        datafilename = p_datafilename;
        isMainApp = p_isMainApp;
        prefhelper = makePreferenceHelper();
        prefhelper.init(context);
        logMessage("EntryManager initialized for " + ownername + " with data file " + datafilename);
    }

    //post-initialization hook: preferences are read here unless the caller cached them already
    public void postInit() {
        // Callers that set a preference file and cache it first, as the widget service does, are
        // not overwritten here.
        if (!preferencesCached) cachePreferences();
    }

    public void set_prefFileName(String p_prefFileName) { prefFileName = p_prefFileName; }

    public void cachePreferences() {
        prefhelper.set_prefFileName(prefFileName);
        prefhelper.loadFromPreferences();
        preferencesCached = true;
    }

    public CodyBonesPreferenceHelper get_prefhelper() { return prefhelper; }
    public Context get_context() { return context; }
    public Activity get_activity() { return activity; }
    public String get_rstring(int resid) { return context.getResources().getString(resid); }
    public boolean get_isMainAppVsWidget() { return isMainApp; }

    public Class get_WidgetProviderClass() { return widgetProviderClass; }
    public void set_WidgetProviderClass(Class p_class) { widgetProviderClass = p_class; }

    //a widget only needs the data file's current content
    public void simpleWidgetSetupLoadData() {
        loadDataFromDefaultFile(false);
    }

    //----------------------------------------------------------------------------------------------
    //dirtiness and saving
    public void set_dirty_structure(String reason, boolean flag) {
        // Each call replaces the reason, so only the latest one is logged on save.
        dirty_structure = flag;
        dirty_reason = reason;
    }

    public boolean saveDataToDefaultFile_ifDirty() {
        // Clean data means no write, and the call returns false.
        if (!dirty_structure) return false;
        return saveDataToDefaultFile();
    }

    public boolean saveDataToDefaultFile() {
        try {
            JsonObject jsonobj = new JsonObject();
            jsonobj.addProperty("dataversion", DEF_DataFileVersion);
            jsonobj.addProperty("savetime", ETimerManager.get_nowtime());
            saveDataToStream_syncd_AppAddToJson(jsonobj);
            // The whole file is rewritten. If a hook throws before this, nothing is written and
            // the data stays dirty.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(datafilename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                writer.write(jsonobj.toString());
            }
            logDebug("Saved data file " + datafilename + " (" + dirty_reason + ")");
            // Dirtiness is cleared only after the write succeeded.
            set_dirty_structure("", false);
            return true;
        } catch (Exception e) {
            logError("Could not save data file " + datafilename + ": " + e);
            return false;
        }
    }

    /**
     * Loads the data file. With is_syncd the file is merged into live data (another screen or the
     * widget wrote it); the subclasses' hooks decide what a merge keeps.
     */
    public boolean loadDataFromDefaultFile(boolean is_syncd) {
        // A missing file returns false and leaves data and dirtiness as they were.
        if (!context.getFileStreamPath(datafilename).exists()) return false;
        try (Reader reader = new InputStreamReader(context.openFileInput(datafilename), StandardCharsets.UTF_8)) {
            // The top level must be a JSON object. Anything else ends in the catch and returns
            // false.
            JsonObject jsonobj = JsonParser.parseReader(reader).getAsJsonObject();
            loadDataFromStream_syncd_AppGetFromJson(jsonobj, is_syncd);
            // A merge keeps the dirty flag, since live edits may still be unsaved. A full load
            // starts clean.
            if (!is_syncd) set_dirty_structure("", false);
            return true;
        } catch (Exception e) {
            logError("Could not load data file " + datafilename + ": " + e);
            return false;
        }
    }

    //hooks for the app's own data
    public boolean saveDataToStream_syncd_AppAddToJson(JsonObject jsonobj) throws Exception { return true; }
    public boolean loadDataFromStream_syncd_AppGetFromJson(JsonObject jsonobj, Boolean is_syncd) throws Exception { return true; }

    //----------------------------------------------------------------------------------------------
    //asks every widget of the given provider to redraw
    public void notifyWidgetsToRefreshForceUpdate(Context p_context, String providerClassName, Class providerClass) {
        // Only widgets of this package's provider are asked. With none placed, the broadcast still
        // goes out with an empty id array.
        int[] ids = AppWidgetManager.getInstance(p_context).getAppWidgetIds(new ComponentName(p_context.getPackageName(), providerClassName));
        Intent intent = new Intent(p_context, providerClass);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        p_context.sendBroadcast(intent);
    }
}
