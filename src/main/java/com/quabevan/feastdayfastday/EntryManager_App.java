/*
 * App-specific subclass of EntryManager that owns a FeastFastHelper and supplies factories for
 * this manager and its preference helper. postInit runs the base initialisation, then gives the
 * helper the preference helper and this manager. For sync, saving writes five helper values into
 * JSON under resource-string keys. Loading reads them back, using -1 or "" to mean absent, and
 * applies them only on a non-sync load or when the incoming last interaction time is newer than
 * the local one.
 */
package com.quabevan.feastdayfastday;

import com.quabevan.codybones.CodyBonesPreferenceHelper;
import com.quabevan.codybones.EntryManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class EntryManager_App extends EntryManager {
    /**
     * Created with the manager, but its preference and manager references are set only in
     * postInit, so it should not be used before then.
     */
    FeastFastHelper feasfastthelper = new FeastFastHelper();

    public EntryManager_App() {
        super();
    }

    //connection to app's generic entrymanager creation factory
    public EntryManager makeEntryManager() { return new EntryManager_App(); }

    //connection to app's generic prefHelper creation factory
    public CodyBonesPreferenceHelper makePreferenceHelper()
    {
        return new PreferenceHelper_App();
    }

    //post-initialization hook
    public void postInit() {
        // The base runs first so get_prefhelper() is ready; the cast relies on
        // makePreferenceHelper returning a PreferenceHelper_App.
        super.postInit();

        //add references for related objects into helper utility classes
        get_feasfastthelper().set_prefhelper(((PreferenceHelper_App) get_prefhelper()));
        get_feasfastthelper().set_emanager(this);
    }

    public FeastFastHelper get_feasfastthelper() {
        return feasfastthelper;
    }

    public void sendNotifyWidgetsToRefresh()
    {
        // Forces a widget refresh using the widget provider class and its canonical name.
        this.notifyWidgetsToRefreshForceUpdate(get_context(), get_WidgetProviderClass().getCanonicalName(), get_WidgetProviderClass());
    }

    //syncing structure
    //----------------------------------------------------------------------------------------------------------------------
    //add some app-specific data that should be serialized out for sync purposes
    public boolean saveDataToStream_syncd_AppAddToJson(JsonObject jsonobj) throws Exception {
        // The base adds its fields first; these keys come from string resources and must match the
        // ones read in loadDataFromStream_syncd_AppGetFromJson.
        super.saveDataToStream_syncd_AppAddToJson(jsonobj);

        jsonobj.addProperty(this.get_rstring(R.string.serializeVarName_currentMode), feasfastthelper.get_currentMode());
        jsonobj.addProperty(this.get_rstring(R.string.serializeVarName_modeStartTime), feasfastthelper.get_modeStartTime());
        jsonobj.addProperty(this.get_rstring(R.string.serializeVarName_points), feasfastthelper.get_points());
        jsonobj.addProperty(this.get_rstring(R.string.serializeVarName_apparentStartTime), feasfastthelper.get_apparentStartTime());
        jsonobj.addProperty(this.get_rstring(R.string.serializeVarName_lastInteractionTime), feasfastthelper.get_lastInteractionTime());

        return true;
    }

    //load any syncd data we need for our app
    public boolean loadDataFromStream_syncd_AppGetFromJson(JsonObject jsonobj, Boolean is_syncd) throws Exception {
        super.loadDataFromStream_syncd_AppGetFromJson(jsonobj, is_syncd);

        // -1 and "" mark a value as absent, so a stored -1 or empty mode is never applied.
        long v_lastInteractionTime=-1, v_apparentStartTime=-1, v_modeStartTime=-1, v_points=-1;
        JsonElement jsontmp;
        String jsonstring_currentMode = "";

            //get apparentStart
            jsontmp = jsonobj.getAsJsonPrimitive(get_rstring(R.string.serializeVarName_apparentStartTime));
            // getAsJsonPrimitive returns null for a missing key, which leaves the default; a value
            // that is not numeric makes getAsLong throw, and the method lets that propagate.
            if (jsontmp != null) {
                v_apparentStartTime = jsontmp.getAsLong();
            }

            //get currentMode
            jsontmp = jsonobj.getAsJsonPrimitive(get_rstring(R.string.serializeVarName_currentMode));
            if (jsontmp != null) {
                jsonstring_currentMode = jsontmp.getAsString();
            }

            //get modeStartTime
            jsontmp = jsonobj.getAsJsonPrimitive(get_rstring(R.string.serializeVarName_modeStartTime));
            if (jsontmp != null) {
                v_modeStartTime = jsontmp.getAsLong();
            }

            //get points
            jsontmp = jsonobj.getAsJsonPrimitive(get_rstring(R.string.serializeVarName_points));
            if (jsontmp != null) {
                v_points = jsontmp.getAsLong();
            }

            //get lastInteractionTime and determine if it's even worth looking at the rest of the data
            jsontmp = jsonobj.getAsJsonPrimitive(get_rstring(R.string.serializeVarName_lastInteractionTime));
            if (jsontmp != null) {
                v_lastInteractionTime = jsontmp.getAsLong();
            }

            //check timestamps for syncd merges
            if ((!is_syncd) || ((this.feasfastthelper.get_lastInteractionTime() < v_lastInteractionTime))) {
                if (v_apparentStartTime != -1) this.feasfastthelper.set_apparentStartTime(v_apparentStartTime);
                if (!jsonstring_currentMode.equals("")) {
                    this.feasfastthelper.setCurrentMode(jsonstring_currentMode);
                }
                if (v_modeStartTime != -1) this.feasfastthelper.setCurrentModeStartTime(v_modeStartTime);
                if (v_points != -1) this.feasfastthelper.setPoints(v_points);
                // Taking the incoming time means the next sync compares against this data.
                if (v_lastInteractionTime != -1) this.feasfastthelper.set_lastInteractionTime(v_lastInteractionTime);
            }

        // Returns true whether or not any value was applied.
        return true;
    }
    //----------------------------------------------------------------------------------------------------------------------
}
