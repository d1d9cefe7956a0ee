/*
 * Robolectric tests of MainActivity_App on its own: the labels, colours and countdown it shows,
 * what a tap, a long press or a menu item does, and how state reaches the data file, the widgets
 * and later launches. The setup shortens normal eating to one minute, so the looper clock reaches
 * normalready within seconds. Helpers read the shown views and the saved file. A second
 * EntryManager_App on the same file stands in for another process writing state, which shows how
 * onResume merges by interaction time.
 */
package com.quabevan.feastdayfastday;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivity_AppTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        //one minute of normal eating, then the feast and the fast as the defaults have them
        prefs().edit().putString("option_mode_normal_duration", "1").commit();
    }

    /**
     * The default shared preferences file is named after the package with "_preferences" appended,
     * so options written here are the ones the activity reads.
     */
    SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
    }

    /**
     * Moves the main looper's clock forward and runs the countdown ticks that fall due.
     */
    static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    static String text(MainActivity_App act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /**
     * Assumes the mode area's background is a ColorDrawable; any other drawable would fail the
     * cast.
     */
    static int modeColor(MainActivity_App act) {
        return ((ColorDrawable) act.findViewById(R.id.layout_mode).getBackground()).getColor();
    }

    /**
     * Reads the whole data file from the app's files directory as text, so tests can look for JSON
     * fields in it.
     */
    String savedFile() throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), app.getString(R.string.program_datafilename)).toPath()));
    }

    //a main screen that has waited in normalready for 30 minutes
    MainActivity_App readyActivity() {
        MainActivity_App act = Robolectric.buildActivity(MainActivity_App.class).setup().get();
        // 61 seconds passes the one-minute normal period, so the mode becomes normalready.
        idle(Duration.ofSeconds(61));
        // 30 minutes in normalready is two whole quarter hours, which a tap banks as 2 points.
        idle(Duration.ofMinutes(30));
        return act;
    }

    @Test
    public void launchShowsModeCountdownAndPointsThenTicksIntoNextMode() {
        // setup() runs the activity through create, start and resume, so the first screen is
        // drawn.
        MainActivity_App act = Robolectric.buildActivity(MainActivity_App.class).setup().get();
        assertEquals("EAT NORMALLY", text(act, R.id.textview_modelabel));
        assertEquals(0xFF455A64, modeColor(act));
        assertEquals("0h:01m:00s", text(act, R.id.textview_modecounter));
        assertEquals(View.VISIBLE, act.findViewById(R.id.layout_points).getVisibility());
        assertEquals("$0", text(act, R.id.textview_pointsvalue));

        idle(Duration.ofSeconds(20));
        // Either 40 or 39 seconds is accepted, since the value shown depends on where the last
        // tick fell within the 20 seconds.
        assertTrue(text(act, R.id.textview_modecounter).matches("0h:00m:(40|39)s"));

        idle(Duration.ofSeconds(45));
        // 65 seconds in total is 5 seconds past the end of normal, so the label adds the tap
        // prompt and the counter counts up from there.
        assertEquals("EAT NORMALLY\nTAP FOR FEAST MODE", text(act, R.id.textview_modelabel));
        assertEquals(0xFF1565C0, modeColor(act));
        assertTrue(text(act, R.id.textview_modecounter).matches("\\+0h:00m:0[45]s")); //counts up since the end
    }

    @Test
    public void tapInNormalReadyBanksPointsStartsFeastSavesAndTellsWidgets() throws Exception {
        MainActivity_App act = readyActivity();
        // The tap goes to the whole mode area, not to a single text view.
        act.findViewById(R.id.layout_mode).performClick();

        assertEquals("feast", act.get_feastfasthelper().get_currentMode());
        assertEquals(2, act.get_feastfasthelper().get_points());
        assertEquals("FEAST! EAT FREELY", text(act, R.id.textview_modelabel));
        assertEquals(0xFF2E7D32, modeColor(act));
        // The tap also writes the new mode and the interaction time to the data file straight
        // away.
        assertTrue(savedFile().contains("\"currentMode\":\"feast\""));
        assertTrue(savedFile().contains("\"lastInteractionTime\":" + act.get_feastfasthelper().get_lastInteractionTime()));
        // The last broadcast sent is the widget update, addressed to the widget provider.
        Intent told = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, told.getAction());
        assertEquals(WidgetProvider_App.class.getName(), told.getComponent().getClassName());

        //a second tap in feast changes nothing
        act.findViewById(R.id.layout_mode).performClick();
        assertEquals("feast", act.get_feastfasthelper().get_currentMode());
    }

    @Test
    public void withLongClickOptionOnlyALongPressAdvances() {
        // Set before the activity is built, so it is read when the screen is first drawn.
        prefs().edit().putBoolean("option_use_longclick", true).commit();
        MainActivity_App act = readyActivity();
        assertEquals("EAT NORMALLY\nHOLD FOR FEAST MODE", text(act, R.id.textview_modelabel));

        // An ordinary click does nothing while the long-click option is on.
        act.findViewById(R.id.layout_mode).performClick();
        assertEquals("normalready", act.get_feastfasthelper().get_currentMode());
        act.findViewById(R.id.layout_mode).performLongClick();
        assertEquals("feast", act.get_feastfasthelper().get_currentMode());
    }

    @Test
    public void menuEntersFastNowWithTheUnusedFeastAsBonus() throws Exception {
        MainActivity_App act = Robolectric.buildActivity(MainActivity_App.class).setup().get();
        // Entered from plain normal, so the feast has not started and all of its 120 minutes count
        // as unused.
        shadowOf(act).clickMenuItem(MainActivity_App.MENU_ENTERFASTNOW);

        assertEquals("fast", act.get_feastfasthelper().get_currentMode());
        assertEquals(8, act.get_feastfasthelper().get_points()); //a 120 minute feast is 8 quarter hours
        assertEquals("FAST: NO FOOD", text(act, R.id.textview_modelabel));
        // The fast lasts 960 minutes, shown as 16 hours.
        assertEquals("16h:00m:00s", text(act, R.id.textview_modecounter));
        assertTrue(savedFile().contains("\"currentMode\":\"fast\""));
    }

    @Test
    public void stateComesBackOnNextLaunchAndResumeMergesOnlyNewerChanges() {
        ActivityController<MainActivity_App> first = Robolectric.buildActivity(MainActivity_App.class).setup();
        idle(Duration.ofSeconds(61));
        // 61 seconds in, the mode is normalready, so this tap starts the feast and saves it before
        // the first screen is destroyed.
        first.get().findViewById(R.id.layout_mode).performClick();
        first.pause().stop().destroy();

        ActivityController<MainActivity_App> second = Robolectric.buildActivity(MainActivity_App.class).setup();
        FeastFastHelper shown = second.get().get_feastfasthelper();
        assertEquals("feast", shown.get_currentMode());
        // The start time comes back from the file unchanged, not reset to the time of the
        // relaunch.
        assertEquals(first.get().get_feastfasthelper().get_modeStartTime(), shown.get_modeStartTime());

        //another writer of the file with a newer interaction wins on resume
        EntryManager_App other = otherWriter();
        // Five more seconds pass, so the other writer's interaction time is later than the shown
        // screen's.
        idle(Duration.ofSeconds(5));
        other.get_feasfastthelper().updatelastInteractionTime();
        other.get_feasfastthelper().enterFastNow();
        // Pausing and resuming makes the activity read the file again; the newer interaction wins,
        // so the shown mode becomes fast.
        second.pause().resume();
        assertEquals("fast", shown.get_currentMode());

        //an older one does not
        other.get_feasfastthelper().setCurrentMode("normal");
        // An interaction time of 1 is older than anything the shown screen holds, so this save is
        // ignored on resume.
        other.get_feasfastthelper().set_lastInteractionTime(1);
        other.saveDataToDefaultFile();
        second.pause().resume();
        assertEquals("fast", shown.get_currentMode());
    }

    /**
     * A second manager on the same data file: it loads before postInit and then applies
     * preferences, as a separate process would.
     */
    EntryManager_App otherWriter() {
        EntryManager_App other = new EntryManager_App();
        other.init(null, "test", null, null, app, app.getString(R.string.program_datafilename), true);
        other.loadDataFromDefaultFile(false);
        other.postInit();
        other.get_feasfastthelper().preferencesChange();
        return other;
    }

    @Test
    public void widgetModeClickExtraAdvancesOnCreateAndOnNewIntentButLaunchOnlyOpens() {
        // Leaves the saved state in normalready for the screens that follow.
        readyActivity();
        Intent launch = new Intent(app, MainActivity_App.class).putExtra(app.getString(R.string.bundleVarname_cbAction), "com.quabevan.codybones.LAUNCH");
        // An activity created with the launch action only opens; the mode stays normalready.
        ActivityController<MainActivity_App> c = Robolectric.buildActivity(MainActivity_App.class, launch).setup();
        assertEquals("normalready", c.get().get_feastfasthelper().get_currentMode());

        Intent advance = new Intent(app, MainActivity_App.class).putExtra(app.getString(R.string.bundleVarname_cbAction), WidgetProvider_App.DEF_WidgetProviderAction_ModeAdvanceClick);
        // The advance action delivered to a running activity through onNewIntent moves it to
        // feast.
        c.newIntent(advance);
        assertEquals("feast", c.get().get_feastfasthelper().get_currentMode());

        //a fresh screen started by the widget while the saved state is normalready
        EntryManager_App writer = otherWriter();
        writer.get_feasfastthelper().setCurrentMode("normalready");
        // A start time of 1 lies far in the past but is not negative, so it is kept as
        // normalready.
        writer.get_feasfastthelper().setCurrentModeStartTime(1);
        writer.saveDataToDefaultFile();
        // The advance action also works when it arrives in the Intent that creates the activity.
        MainActivity_App started = Robolectric.buildActivity(MainActivity_App.class, advance).setup().get();
        assertEquals("feast", started.get_feastfasthelper().get_currentMode());
    }

    @Test
    public void settingsScreenOptionsApplyOnReturnAndABadColourKeepsTheDefault() {
        // With options cleared, normal uses its default of 360 minutes, shown as 6 hours.
        prefs().edit().clear().commit();
        ActivityController<MainActivity_App> c = Robolectric.buildActivity(MainActivity_App.class).setup();
        assertEquals("6h:00m:00s", text(c.get(), R.id.textview_modecounter));

        shadowOf(c.get()).clickMenuItem(MainActivity_App.MENU_SETTINGS);
        // The settings menu item starts the preference activity, which is found among the started
        // Intents.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetPreferenceActivity_App.class.getName(), settings.getComponent().getClassName());
        // The main screen is paused while settings are open, as it would be on screen.
        c.pause();
        WidgetPreferenceActivity_App prefact = Robolectric.buildActivity(WidgetPreferenceActivity_App.class, settings).setup().get();
        ((EditTextPreference) prefact.findPreference("option_mode_normal_duration")).setText("90");
        ((EditTextPreference) prefact.findPreference("option_mode_normal_label")).setText("SNACK");
        ((EditTextPreference) prefact.findPreference("option_mode_normal_color")).setText("#12");
        // Written directly, as the checkbox would store it.
        prefs().edit().putBoolean("option_showscore", false).commit();
        prefact.finish();
        // On resume the activity rereads the options, so new values show without a relaunch.
        c.resume();

        assertEquals("SNACK", text(c.get(), R.id.textview_modelabel));
        // 90 minutes shows as 1h:30m, or a few seconds less if a tick has passed.
        assertTrue(text(c.get(), R.id.textview_modecounter).matches("1h:(30m:00|29m:5\\d)s"));
        // "#12" is not a usable colour, so the default normal colour stays.
        assertEquals(0xFF455A64, modeColor(c.get()));
        // With showscore off, the points area is removed from the layout, not just hidden.
        assertEquals(View.GONE, c.get().findViewById(R.id.layout_points).getVisibility());
    }
}
