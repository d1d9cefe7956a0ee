/*
 * Exercises reminders with Robolectric, a UTC clock fixed at T0, and the LastTime label set to
 * show only the time since. It covers the update timer that runs only while the screen is visible,
 * reminders that come due with the screen open, and the alarm left behind when the screen stops
 * along with its receiver. It also covers the widget's list factory and its click route. Time
 * moves only through idle, which runs the screen's timers, and notifications and alarms are read
 * from Robolectric's shadow managers.
 */
package com.quabevan.codybones;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import com.quabevan.feastdayfastday.RemoteViewsService_App;
import com.quabevan.feastdayfastday.WidgetProvider_App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static com.quabevan.codybones.ListTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

//reminders, timers, notifications, the alarm receivers and the list widget service
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * Seeds the default data file before each test's screen, receiver or widget service starts.
     */
    EntryManagerL seeder;

    @Before
    public void setUp() {
        startClock();
        seeder = manager();
        // duration makes the row's date label show only the time since, as the first test checks.
        setPref(R.string.option_lasttime_whatshow, "duration");
    }

    List<Notification> notifications() {
        // The notifications posted and not cancelled, read from the shadow NotificationManager.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void updateTimerKeepsTheTimeSinceCurrentAtTheGranularityOnlyWhileVisible() {
        EntryObject_LastTime lt = seed(seeder, new EntryObject_LastTime(seeder), "Stretch", "");
        lt.set_lasttime(T0 - 5 * 60000);
        seeder.saveDataToDefaultFile();
        // With this setting the row's label changes within seconds of idling.
        setPref(R.string.option_granularity, "0"); //seconds
        ActivityController<CodyBonesMainActivityL> ctl = start(new Intent());
        CodyBonesMainActivityL act = ctl.get();
        assertEquals("5 minutes ago", dateLabel(act, "Stretch"));
        idle(Duration.ofSeconds(3));
        assertEquals("5 minutes, 3 seconds ago", dateLabel(act, "Stretch"));

        ctl.pause();
        // Pausing removes the entry's timers, so the label stays frozen while the next two minutes
        // pass.
        assertTrue(act.get_emanagerl().get_timermanager().get_timersForEntryObject(act.get_emanagerl().get_entryobjects().get(0)).isEmpty());
        idle(Duration.ofMinutes(2));
        assertEquals("5 minutes, 3 seconds ago", dateLabel(act, "Stretch"));
        ctl.resume();
        // Resuming restarts them, and one tick brings the label up to date: 5 minutes before T0,
        // plus 3 s, 2 min and 1 s idled, is 7 minutes 4 seconds.
        idle(Duration.ofSeconds(1));
        assertEquals("7 minutes, 4 seconds ago", dateLabel(act, "Stretch"));
    }

    @Test
    public void dueRemindersNotifyMoveToRemindersAndRescheduleAndNowRestarts() {
        seedReminder(seeder, "Water ferns", T0, 5);
        CodyBonesMainActivityL act = start(new Intent()).get();
        String[] labels = {"Stretch", "Feed cat"};
        String[] lengths = {"2", ""}; //the cat's reminder is ticked but left without a length
        for (int i = 0; i < 2; i++) {
            shadowOf(act).clickMenuItem(CodyBonesMainActivityL.MENU_ADD_FIRST);
            AlertDialog d = dialog();
            type(d, R.id.editText_label, labels[i]);
            ((CheckBox) d.findViewById(R.id.checkBox_reminder_engaged)).setChecked(true);
            type(d, R.id.edit_reminder_length, lengths[i]);
            ((Spinner) d.findViewById(R.id.spinner_reminder_units)).setSelection(2); //minutes
            press(d, AlertDialog.BUTTON_POSITIVE);
        }
        EntryManagerL em = act.get_emanagerl();
        EntryObject_LastTime stretch = (EntryObject_LastTime) em.get_entryobjects().get(1);
        EntryObject_LastTime cat = (EntryObject_LastTime) em.get_entryobjects().get(2);
        assertTrue(cat.get_reminder_timerhelper().get_isengaged());
        // With no length set, the reminder stays engaged but no timer is made for it.
        assertNull(cat.get_reminder_timerhelper().timer);

        // Stretch's 2-minute reminder comes due. One notification names it, it joins the Reminders
        // section, and its next repeat is scheduled about a minute on, half its span, within a
        // second's tolerance.
        idle(Duration.ofMinutes(2).plusSeconds(1));
        assertEquals(1, notifications().size());
        assertEquals("Stretch: Not yet performed", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Arrays.asList("Reminders (1)", "General (3)"), labels(act, R.id.layout_sections));
        long reminded = stretch.get_reminder_timerhelper().get_lastReminderTime();
        assertTrue(reminded > T0 + 120000);
        assertEquals(reminded + 60000, stretch.get_reminder_timerhelper().timer.get_timeScheduled(), 1000);

        // Three more minutes bring the ferns' 5-minute reminder due. Stretch repeats as well, but
        // only the entries' two notifications are shown.
        idle(Duration.ofMinutes(3));
        assertEquals(2, notifications().size()); //the ferns too; a repeat replaces its entry's notification
        assertEquals(Arrays.asList("Reminders (2)", "General (3)"), labels(act, R.id.layout_sections));

        clickSection(act, "General (3)");
        // Now restarts Stretch: it leaves Reminders, and its next reminder is set a full 2 minutes
        // after the new press.
        row(act, "Stretch").findViewById(R.id.buttonNow).performClick();
        assertEquals(Arrays.asList("Reminders (1)", "General (3)"), labels(act, R.id.layout_sections));
        assertEquals(stretch.get_lasttime() + 120000, stretch.get_reminder_timerhelper().timer.get_timeScheduled());
    }

    @Test
    public void closedScreenLeavesAlarmsWhoseReceiverNotifiesAndTheTapOpensReminders() {
        EntryObject_LastTime lt = seedReminder(seeder, "Stretch", T0, 2);
        ActivityController<CodyBonesMainActivityL> ctl = start(new Intent());
        // Once the screen has stopped, the next alarm is at the first due time. It targets
        // EmAlarmReceiver and carries the GotoSection start action.
        ctl.pause().stop();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(T0 + 120000, alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(EmAlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(app().getString(R.string.bundleVarval_cbOnStartAction_GotoSection), fired.getStringExtra(app().getString(R.string.bundleVarname_cbOnStartAction)));

        idle(Duration.ofMillis(alarm.getTriggerAtMs() - ETimerManager.get_nowtime())); //handled at its due instant
        // The receiver posts one notification and saves the reminder time to the file, as a fresh
        // manager shows.
        new EmAlarmReceiver().onReceive(app(), fired);
        assertEquals(1, notifications().size());
        EntryObject_LastTime saved = (EntryObject_LastTime) manager().get_entryobjects().get(0);
        assertEquals(T0 + 120000, saved.get_reminder_timerhelper().get_lastReminderTime());
        assertEquals(T0 + 180000, alarms.getNextScheduledAlarm().getTriggerAtMs()); //the next repeat: half the span on from the first
        new EmAlarmReceiver().onReceive(app(), fired); //a duplicate: nothing is due any more
        assertEquals(1, notifications().size());

        // The notification's tap intent starts the main activity.
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(CodyBonesMainActivityL.class.getName(), tap.getComponent().getClassName());
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll(); //the tap clears it
        CodyBonesMainActivityL act = ctl.restart().newIntent(tap).resume().get(); //and brings the screen forward
        idle(Duration.ofSeconds(1));
        assertTrue(notifications().isEmpty()); //the reminder the receiver recorded is not posted again
        // The tap selects the Reminders section, whose first row is its description, followed by
        // the due entry.
        assertEquals(seeder.get_specialsectionguid_reminders(), act.get_emanagerl().get_selectedSection().get_guidstring());
        assertEquals(Arrays.asList("Entries whose reminder has come due", "Stretch"), labels(act, R.id.layout_entries));
    }

    @Test
    public void widgetFactoryServesTheRootSectionsRowsWithTheirClickExtras() {
        // Stretch was last pressed an hour before T0, Book sits at 300, Oven is in a Home
        // sub-section, and Report lies outside the widget's root.
        EntryObject_LastTime lt = seed(seeder, new EntryObject_LastTime(seeder), "Stretch", "Home");
        lt.set_lasttime(T0 - 3600000);
        EntryObject_ProgressBar book = seed(seeder, new EntryObject_ProgressBar(seeder), "Book", "Home");
        book.set_barposition(300, false);
        EntryObject oven = seed(seeder, new EntryObject_SimpleString(seeder), "Oven", "Home/Kitchen");
        seed(seeder, new EntryObject_SimpleString(seeder), "Report", "Work");
        // Widget 7's own preferences file holds its options: two-line LastTime rows and Home as
        // the root section.
        app().getSharedPreferences(CbUtils.calc_WidgetPrefFileName(7), 0).edit()
                .putBoolean(app().getString(R.string.option_widget_lasttime_twolines), true)
                .putString(app().getString(R.string.option_widget_root_guidstr), "section:Home").commit();

        Intent bind = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        // The service is built with the widget id in its intent, and the test calls the factory's
        // onCreate and onDataSetChanged before reading rows.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(RemoteViewsService_App.class, bind).create().get().onGetViewFactory(bind);
        factory.onCreate();
        factory.onDataSetChanged();
        assertEquals(4, factory.getCount()); //Book, Stretch, the Kitchen starter, Oven

        FrameLayout parent = new FrameLayout(app());
        RemoteViews stretchrow = factory.getViewAt(1);
        // The two-line option selects the two-line LastTime layout, and the row's date shows the
        // default date followed by the time since.
        assertEquals(R.layout.fragment_entry_lasttime_remote_twoline, stretchrow.getLayoutId());
        View stretchview = stretchrow.apply(app(), parent);
        assertEquals("Stretch", ((TextView) stretchview.findViewById(R.id.textView_label)).getText().toString());
        assertEquals("Feb 25, 2026 5:13 AM - 1 hour ago", ((TextView) stretchview.findViewById(R.id.textView_labelDate)).getText().toString());
        View bookview = factory.getViewAt(0).apply(app(), parent);
        assertEquals(300, ((ProgressBar) bookview.findViewById(R.id.progressBar_position)).getProgress());

        //a click on the Oven row reaches the main activity with its entry and sub-section
        Intent fillin = ((CodyBonesRemoteViewService.EntryRemoteViewsFactory) factory).makeFillInIntent(3);
        Intent click = new Intent(CodyBonesWidgetProvider.DEF_WidgetProviderAction_ListClick).putExtras(fillin)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        new WidgetProvider_App().onReceive(app(), click);
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(oven.get_guidstring(), started.getStringExtra(app().getString(R.string.bundleVarname_cbGotoEntryGuid)));
        assertEquals("section:Home/Kitchen", started.getStringExtra(app().getString(R.string.bundleVarname_cbGotoSectionGuid)));
        assertEquals("Home", started.getStringExtra(app().getString(R.string.bundleVarname_cbGotoSectionLabel)));
    }
}
