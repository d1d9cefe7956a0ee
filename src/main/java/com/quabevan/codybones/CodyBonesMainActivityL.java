package com.quabevan.codybones;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

/**
 * The framework's list screen: sections in a sidebar and the selected section's entries, kept in
 * the list's own data file. The menu adds an entry of each type. Started with the extras of a
 * widget or a reminder it goes to that entry or section, or opens the add dialog.
 */
public class CodyBonesMainActivityL extends Activity {
    /**
     * Add items use ids 100 + entry type index, so other menu ids must stay below 100 to keep
     * onOptionsItemSelected from taking them for a type.
     */
    static final int MENU_ADD_FIRST = 100;
    static final int MENU_RESET_SECTION = 1;

    EntryManagerL emanagerl = null;
    boolean flag_justcreated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_l);

        emanagerl = new EntryManagerL();
        // The activity is passed both as owner and as context. It is the main app, not a widget.
        emanagerl.init(this, "CodyBonesMainActivityL", (ViewGroup) findViewById(R.id.layout_sections), (ViewGroup) findViewById(R.id.layout_entries),
                this, EntryManagerL.get_default_datafilename(this), true);
        // Preferences are not cached yet, so postInit reads them here, before the load and the
        // rebuild that depend on them.
        emanagerl.postInit();
        emanagerl.loadDataFromDefaultFile(false);
        emanagerl.rebuildEntriesAndNotifyChangedPages("onCreate");
        // This keeps the first onResume from reloading the file onCreate has just read.
        flag_justcreated = true;

        handleStartExtras(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent() calls see the newest extras, not the launch intent's.
        setIntent(intent);
        handleStartExtras(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //options may have changed, and a reminder alarm may have written the file meanwhile
        emanagerl.cachePreferences();
        if (!flag_justcreated) {
            // Merges with live data (is_syncd) rather than replacing it.
            emanagerl.loadDataFromDefaultFile(true);
            emanagerl.rebuildEntriesAndNotifyChangedPages("onResume");
        }
        flag_justcreated = false;
        emanagerl.onScreenResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        emanagerl.onScreenPause();
    }

    public EntryManagerL get_emanagerl() { return emanagerl; }

    //"add" opens the add dialog; "goto" and the start actions go to an entry or a section
    void handleStartExtras(Intent intent) {
        String action = intent.getStringExtra(getString(R.string.bundleVarname_cbAction));
        String onstart = intent.getStringExtra(getString(R.string.bundleVarname_cbOnStartAction));
        String entryguid = intent.getStringExtra(getString(R.string.bundleVarname_cbGotoEntryGuid));
        String sectionguid = intent.getStringExtra(getString(R.string.bundleVarname_cbGotoSectionGuid));
        String sectionlabel = intent.getStringExtra(getString(R.string.bundleVarname_cbGotoSectionLabel));
        boolean popup = intent.getBooleanExtra(getString(R.string.widgetExtraVarname_wantsRemoteViewPopup), false);

        if ("add".equals(action)) {
            // Always adds an entry of the first type, so the manager needs at least one entry
            // type.
            emanagerl.addNewEntryObject(emanagerl.get_entrytypes().get(0));
        } else if (entryguid != null && ("goto".equals(action) || getString(R.string.bundleVarval_cbOnStartAction_GotoEntry).equals(onstart))) {
            //a header or sub-section row of the widget names no entry: its section is the target
            if (!emanagerl.gotoEntry(entryguid, sectionguid, popup)) emanagerl.gotoSection(sectionguid, sectionlabel);
        } else if (sectionguid != null || sectionlabel != null) {
            emanagerl.gotoSection(sectionguid, sectionlabel);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < emanagerl.get_entrytypes().size(); i++) {
            String hint = emanagerl.get_entrytypes().get(i).get_class_displayhintlabel();
            menu.add(Menu.NONE, MENU_ADD_FIRST + i, i, getString(R.string.dialogTitleAdd) + " " + hint);
        }
        // Order value 100 places this after the add items, which use orders 0 to types-1.
        menu.add(Menu.NONE, MENU_RESET_SECTION, MENU_ADD_FIRST, R.string.menuResetSection);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids below MENU_ADD_FIRST give a negative index and fall through to the other checks.
        int typeindex = item.getItemId() - MENU_ADD_FIRST;
        if (typeindex >= 0 && typeindex < emanagerl.get_entrytypes().size()) {
            emanagerl.addNewEntryObject(emanagerl.get_entrytypes().get(typeindex));
            return true;
        }
        if (item.getItemId() == MENU_RESET_SECTION) {
            emanagerl.resetSelectedSectionWithConfirmation();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
