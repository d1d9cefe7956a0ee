/*
 * Robolectric tests of WidgetProvider_App as the shadowed AppWidgetManager drives it. Helpers
 * mimic a launcher: they bind widget ids, send explicit enable, update, disable and delete
 * broadcasts, and read back the inflated widget views. Each widget keeps its own preference file,
 * written by the configure activity or directly, and every widget draws the shared data file that
 * an EntryManager_App standing in for the main screen saves. The tests cover drawing with
 * per-widget options, the repeating refresh alarm, taps that start activities, and cleanup when
 * widgets are deleted.
 */
package com.quabevan.feastdayfastday;

import static android.appwidget.AppWidgetManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.TextView;

import com.quabevan.codybones.CbUtils;
import com.quabevan.codybones.ETimerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WidgetProvider_AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    final AppWidgetManager awm = AppWidgetManager.getInstance(app);
    /**
     * The provider component that every bound widget and broadcast here is addressed to.
     */
    final ComponentName provider = new ComponentName(app, WidgetProvider_App.class);

    //as a launcher adds a widget: the id is bound, the system enables the provider (first widget) and asks for an update
    void add(int id) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = provider;
        // The first-widget check must run before binding, since afterwards the id is already
        // counted.
        boolean first = awm.getAppWidgetIds(provider).length == 0;
        shadowOf(awm).addBoundWidget(id, info);
        // Enabled is sent only for the first widget, matching one enable per provider.
        if (first) broadcast(new Intent(ACTION_APPWIDGET_ENABLED));
        // The update carries just the new id, so only that widget is drawn by this broadcast.
        broadcast(new Intent(ACTION_APPWIDGET_UPDATE).putExtra(EXTRA_APPWIDGET_IDS, new int[]{id}));
    }

    void broadcast(Intent intent) {
        // Made explicit with the provider component so the receiver declared in the manifest gets
        // it; idling then runs the work it queued.
        app.sendBroadcast(intent.setComponent(provider));
        idle();
    }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    //a tap on a view of the widget; gives the activity it started
    Intent tap(int id, int viewid) {
        // Clicking the inflated view fires its pending Intent; the activity that Intent starts is
        // then read from the application's record of started activities.
        view(id, viewid).performClick();
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    String cbAction(Intent intent) { return intent.getStringExtra(app.getString(R.string.bundleVarname_cbAction)); }

    View view(int id, int viewid) { return shadowOf(awm).getViewFor(id).findViewById(viewid); }
    String text(int id, int viewid) { return ((TextView) view(id, viewid)).getText().toString(); }
    int color(int id, int viewid) { return ((ColorDrawable) view(id, viewid).getBackground()).getColor(); }

    //writes options into a widget's own preference file: key resource id, value, ...
    void prefs(int id, Object... kv) {
        // Pairs of a key string resource id and a value; Booleans are stored as booleans and
        // everything else as strings, so an even number of arguments is expected.
        SharedPreferences.Editor e = app.getSharedPreferences(CbUtils.calc_WidgetPrefFileName(id), 0).edit();
        for (int i = 0; i < kv.length; i += 2) {
            String key = app.getString((Integer) kv[i]);
            if (kv[i + 1] instanceof Boolean) e.putBoolean(key, (Boolean) kv[i + 1]); else e.putString(key, (String) kv[i + 1]);
        }
        e.commit();
    }

    //the main screen's side of the data file
    EntryManager_App mainScreen() {
        EntryManager_App em = new EntryManager_App();
        em.init(null, "test", null, null, app, app.getString(R.string.program_datafilename), true);
        // The provider class is set so that sendNotifyWidgetsToRefresh later knows which widgets
        // to notify.
        em.set_WidgetProviderClass(WidgetProvider_App.class);
        // Loading happens before postInit so the helper starts from whatever state is saved.
        em.loadDataFromDefaultFile(false);
        em.postInit();
        em.get_feasfastthelper().preferencesChange();
        return em;
    }

    WidgetPreferenceActivity_App configure(Intent intent, String title) {
        WidgetPreferenceActivity_App a = Robolectric.buildActivity(WidgetPreferenceActivity_App.class, intent).setup().get();
        ((EditTextPreference) a.findPreference(app.getString(R.string.option_widget_title))).setText(title);
        return a;
    }

    @Test
    public void addingAWidgetConfiguresItsOwnFileThenDraws() throws Exception {
        add(5);
        // Reads the provider's widget meta data XML from the manifest.
        XmlResourceParser xml = app.getPackageManager().getReceiverInfo(provider, PackageManager.GET_META_DATA)
                .loadXmlMetaData(app.getPackageManager(), META_DATA_APPWIDGET_PROVIDER);
        while (xml.next() != XmlPullParser.START_TAG) ;
        String configure = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
        // The configure attribute names the preference activity, so launchers open it when a
        // widget is added.
        assertEquals(WidgetPreferenceActivity_App.class.getName(), configure);

        // Opened with the configure action and widget id 5, as a launcher would.
        WidgetPreferenceActivity_App a = configure(new Intent(ACTION_APPWIDGET_CONFIGURE).setClassName(app, configure).putExtra(EXTRA_APPWIDGET_ID, 5), "Diet");
        ((CheckBoxPreference) a.findPreference(app.getString(R.string.option_showscore))).setChecked(false);
        a.finish();
        idle();

        // Finishing returns OK with the same widget id, which launchers need in order to keep the
        // widget.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(5, shadowOf(a).getResultIntent().getIntExtra(EXTRA_APPWIDGET_ID, -1));
        SharedPreferences own = app.getSharedPreferences(CbUtils.calc_WidgetPrefFileName(5), 0);
        assertEquals("Diet", own.getString(app.getString(R.string.option_widget_title), null));
        assertFalse(own.getBoolean(app.getString(R.string.option_showscore), true));
        // The title bar shows the title followed by one space.
        assertEquals("Diet ", text(5, R.id.textView_Titlebar));
        assertEquals(View.GONE, view(5, R.id.textView_ClickToConfigure).getVisibility());
        assertEquals(View.GONE, view(5, R.id.layout_points).getVisibility());
    }

    @Test
    public void updateDrawsTheDataFileWithEachWidgetsOptions() {
        EntryManager_App main = mainScreen();
        main.get_feasfastthelper().setCurrentMode("feast");
        main.get_feasfastthelper().setCurrentModeStartTime(main.get_feasfastthelper().get_apparentTime());
        main.get_feasfastthelper().setPoints(1234);
        main.saveDataToDefaultFile();
        // Widget 1 gets its own title, border, background colour, font scale and feast label and
        // colour; these override the defaults only for that widget.
        prefs(1, R.string.option_widget_title, "Hunger", R.string.option_widget_custom_border, true,
                R.string.option_widget_custom_background, true, R.string.option_widget_custom_background_colorval, "#FF112233",
                R.string.option_widget_fontscale, "150", R.string.option_mode_feast_label, "PARTY", R.string.option_mode_feast_color, "#00FF00");
        prefs(2, R.string.option_widget_title, "X", R.string.option_showscore, false); //a one-letter title counts as none
        add(1);
        add(2);

        assertEquals("PARTY", text(1, R.id.textview_modelabel));
        // A six-digit colour is drawn fully opaque.
        assertEquals(0xFF00FF00, color(1, R.id.layout_mode));
        // The feast lasts 120 minutes and has just started.
        assertEquals("2h:00m:00s", text(1, R.id.textview_modecounter));
        assertEquals("$1,234", text(1, R.id.textview_pointsvalue));
        assertEquals(View.VISIBLE, view(1, R.id.layout_points).getVisibility());
        float dp = app.getResources().getDisplayMetrics().density;
        // A font scale of 150 enlarges the default 32 dp counter by half, to 48 dp.
        assertEquals(48 * dp, ((TextView) view(1, R.id.textview_modecounter)).getTextSize(), 0.5);
        assertEquals("Hunger ", text(1, R.id.textView_Titlebar));
        assertEquals(View.GONE, view(1, R.id.textView_ClickToConfigure).getVisibility());
        // A custom border sets a background on the outer layout, and the custom background colour
        // goes on the inner one.
        assertNotNull(view(1, R.id.layout_main1).getBackground());
        assertEquals(0xFF112233, color(1, R.id.layout_main2));

        assertEquals("FEAST! EAT FREELY", text(2, R.id.textview_modelabel));
        assertEquals(0xFF2E7D32, color(2, R.id.layout_mode));
        assertEquals(View.GONE, view(2, R.id.layout_points).getVisibility());
        assertEquals(32 * dp, ((TextView) view(2, R.id.textview_modecounter)).getTextSize(), 0.5);
        assertEquals(View.GONE, view(2, R.id.textView_Titlebar).getVisibility());
        assertEquals(View.VISIBLE, view(2, R.id.textView_ClickToConfigure).getVisibility());
        // Without those options the outer layout has no background and the inner colour is 0,
        // which is transparent.
        assertNull(view(2, R.id.layout_main1).getBackground());
        assertEquals(0, color(2, R.id.layout_main2));
    }

    @Test
    public void fastUpdateAlarmRedrawsEveryWidgetUntilDisabled() {
        mainScreen().saveDataToDefaultFile();
        add(1);
        add(2);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // One repeating alarm serves all widgets, not one per widget.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(15000, alarm.interval);
        // The first trigger is 15 seconds after now, on the wall clock (RTC) rather than elapsed
        // time.
        assertEquals(ETimerManager.get_nowtime() + 15000, alarm.triggerAtTime);

        // The clock is moved 15 seconds before the alarm fires, so the redraw sees that time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        alarms.fireAlarm(alarm);
        idle();
        // 6 hours minus 15 seconds is 5h:59m:45s, and both widgets show it.
        assertEquals("5h:59m:45s", text(1, R.id.textview_modecounter));
        assertEquals("5h:59m:45s", text(2, R.id.textview_modecounter));
        // After firing, the next trigger is again 15 seconds after the new time.
        assertEquals(ETimerManager.get_nowtime() + 15000, alarms.peekNextScheduledAlarm().triggerAtTime);

        broadcast(new Intent(ACTION_APPWIDGET_DISABLED));
        // Disabling the last widget cancels the alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void modeTapStartsTheMainScreenToAdvanceAndTheWidgetShowsTheNewMode() {
        EntryManager_App main = mainScreen();
        main.get_feasfastthelper().advanceMode(false); //normal -> normalready
        main.saveDataToDefaultFile();
        add(3);
        // A tap on the mode area starts the main screen rather than advancing inside the widget.
        Intent started = tap(3, R.id.layout_mode);
        assertEquals(MainActivity_App.class.getName(), started.getComponent().getClassName());
        assertEquals(WidgetProvider_App.DEF_WidgetProviderAction_ModeAdvanceClick, cbAction(started));
        // Clear-top together with single-top makes a running main screen receive the Intent
        // through onNewIntent instead of being created again.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, started.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));

        //a minute later the main screen advances, saves and tells the widgets
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // A fresh manager reads the saved file, as the main screen would when it receives the
        // Intent.
        main = mainScreen();
        assertTrue(main.get_feasfastthelper().userClicksModeAdvanceButton(false));
        main.get_feasfastthelper().saveIfDirtyAndPushSync();
        // Saving alone leaves the widget unchanged; this broadcast and the idle are what redraw
        // it.
        main.sendNotifyWidgetsToRefresh();
        idle();
        assertEquals("FEAST! EAT FREELY", text(3, R.id.textview_modelabel));

        //with long click on, the mode area only launches the app and the label advances
        prefs(3, R.string.option_use_longclick, true);
        // An update is sent so the new option is applied to the widget's click handlers.
        broadcast(new Intent(ACTION_APPWIDGET_UPDATE).putExtra(EXTRA_APPWIDGET_IDS, new int[]{3}));
        assertEquals(WidgetProvider_App.DEF_WidgetProviderAction_Launch, cbAction(tap(3, R.id.layout_mode)));
        // With long click on, the label carries the advance action and the mode area carries
        // launch.
        assertEquals(WidgetProvider_App.DEF_WidgetProviderAction_ModeAdvanceClick, cbAction(tap(3, R.id.textview_modelabel)));
    }

    @Test
    public void titleTapOpensThatWidgetsConfigureAndSavingRedrawsIt() {
        prefs(1, R.string.option_widget_title, "Morning");
        add(1);
        add(2);
        // An untitled widget shows the configure prompt, and tapping it opens settings for that
        // widget's id only.
        Intent started = tap(2, R.id.textView_ClickToConfigure);
        assertEquals(WidgetPreferenceActivity_App.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra(EXTRA_APPWIDGET_ID, -1));
        // A titled widget opens its settings from the title bar.
        started = tap(1, R.id.textView_Titlebar);
        assertEquals(1, started.getIntExtra(EXTRA_APPWIDGET_ID, -1));

        // Finishing the configure activity redraws widget 1; widget 2 is untouched and still shows
        // its prompt.
        configure(started, "Evening").finish();
        idle();
        assertEquals("Evening ", text(1, R.id.textView_Titlebar));
        assertEquals(View.VISIBLE, view(2, R.id.textView_ClickToConfigure).getVisibility());
    }

    @Test
    public void removingAWidgetDeletesOnlyItsPreferenceFile() {
        prefs(1, R.string.option_widget_title, "One");
        prefs(2, R.string.option_widget_title, "Two");
        add(1);
        add(2);
        broadcast(new Intent(ACTION_APPWIDGET_DELETED).putExtra(EXTRA_APPWIDGET_ID, 1));
        // Shared preference files sit in a shared_prefs folder beside the files folder.
        File dir = new File(app.getFilesDir().getParent(), "shared_prefs");
        assertFalse(new File(dir, CbUtils.calc_WidgetPrefFileName(1) + ".xml").exists());
        assertTrue(new File(dir, CbUtils.calc_WidgetPrefFileName(2) + ".xml").exists());
        // Reading the deleted file again gives no stored values.
        assertTrue(app.getSharedPreferences(CbUtils.calc_WidgetPrefFileName(1), 0).getAll().isEmpty());
    }
}
