/*
 * The main screen builds its EntryManager_App in onCreate, loads the data file and applies the
 * options before any view is drawn. A main-looper handler then ticks once a second while the
 * screen is resumed. Each tick lets the FeastFastHelper advance the mode by time, then redraws. A
 * tap or long press on the mode panel (chosen by an option), the widget's intent extra and the
 * menu all end the same way: the widgets are told to refresh and the screen is redrawn.
 */
package com.quabevan.feastdayfastday;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * FeastDayFastDay's main screen: the current mode, its countdown and the score, ticking once a
 * second. The widget starts it (or brings it forward) to advance the mode.
 */
public class MainActivity_App extends Activity {
    static final int DEF_TickMs = 1000;
    static final int MENU_ENTERFASTNOW = 1;
    static final int MENU_SETTINGS = 2;

    EntryManager_App emanager = null;
    View rootview = null;
    Handler tickhandler = new Handler(Looper.getMainLooper());
    /**
     * The ticker re-posts itself after each run, so it keeps going until onPause removes it.
     * onResume posts its first run.
     */
    Runnable ticker = new Runnable() {
        public void run() {
            tick();
            tickhandler.postDelayed(this, DEF_TickMs);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_app);
        rootview = findViewById(R.id.layout_main_app);

        emanager = new EntryManager_App();
        emanager.init(this, "MainActivity_App", null, null, this, getString(R.string.program_datafilename), true);
        emanager.set_WidgetProviderClass(WidgetProvider_App.class);
        // False when there was no data file to load.
        boolean hadData = emanager.loadDataFromDefaultFile(false);
        emanager.postInit();
        get_feastfasthelper().preferencesChange();
        if (!hadData) get_feastfasthelper().setDirty(); //first start: write the state the widgets read
        // A mode whose time ran out while the app was closed advances at once. Widgets are
        // refreshed only when it did.
        if (get_feastfasthelper().checkTimeAndAdvance(true)) emanager.sendNotifyWidgetsToRefresh();

        View modeview = findViewById(R.id.layout_mode);
        modeview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only one of the two listeners acts, chosen by the long-click option.
                if (!get_feastfasthelper().get_prefhelper().get_option_use_longclick()) userAdvanceMode();
            }
        });
        modeview.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed, so the tap handler still gets
                // the press.
                if (!get_feastfasthelper().get_prefhelper().get_option_use_longclick()) return false;
                userAdvanceMode();
                return true;
            }
        });

        // An intent that started the activity is handled the same way as one that arrives later
        // through onNewIntent.
        handleIntentAction(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that getIntent returns the newest intent, not the one that started the
        // activity.
        setIntent(intent);
        handleIntentAction(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //options may have changed in the settings screen, and the widget may have written the file
        emanager.cachePreferences();
        get_feastfasthelper().preferencesChange();
        emanager.loadDataFromDefaultFile(true);
        get_feastfasthelper().updateView_main(rootview, true);
        // The first tick comes one second after resuming.
        tickhandler.postDelayed(ticker, DEF_TickMs);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ticking stops while the screen is hidden, and pending changes are written before
        // leaving.
        tickhandler.removeCallbacks(ticker);
        emanager.saveDataToDefaultFile_ifDirty();
    }

    public FeastFastHelper get_feastfasthelper() { return emanager.get_feasfastthelper(); }

    //the widget's mode click arrives as the cbAction extra; the launch action only opens the screen
    void handleIntentAction(Intent intent) {
        String action = intent.getStringExtra(getString(R.string.bundleVarname_cbAction));
        if (WidgetProvider_App.DEF_WidgetProviderAction_ModeAdvanceClick.equals(action)) userAdvanceMode();
    }

    void tick() {
        // updateView_main gets true only on ticks where the mode changed.
        if (get_feastfasthelper().checkTimeAndAdvance(true)) {
            emanager.sendNotifyWidgetsToRefresh();
            get_feastfasthelper().updateView_main(rootview, true);
        } else {
            get_feastfasthelper().updateView_main(rootview, false);
        }
    }

    //only normalready is left by the user; the change is saved and the widgets are told
    boolean userAdvanceMode() {
        // If the helper does not advance, nothing is recorded, saved or refreshed.
        if (!get_feastfasthelper().userClicksModeAdvanceButton(false)) return false;
        // The interaction time is set before saving, so it goes into the save.
        get_feastfasthelper().updatelastInteractionTime();
        get_feastfasthelper().saveIfDirtyAndPushSync();
        userChangeDone();
        return true;
    }

    void userChangeDone() {
        emanager.sendNotifyWidgetsToRefresh();
        get_feastfasthelper().updateView_main(rootview, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ENTERFASTNOW, 0, R.string.menu_enterfastnow);
        menu.add(Menu.NONE, MENU_SETTINGS, 1, R.string.menu_settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ENTERFASTNOW) {
            get_feastfasthelper().updatelastInteractionTime();
            get_feastfasthelper().enterFastNow();
            userChangeDone();
            return true;
        }
        if (item.getItemId() == MENU_SETTINGS) {
            // Changes made there are read back in onResume.
            startActivity(new Intent(this, WidgetPreferenceActivity_App.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
