/*
 * Every helper is static and works against Robolectric's application, its default
 * shared-preferences file and the main looper. manager() and seed() read and write the same
 * default data file the activity opens, so whatever is seeded here is what the screen loads, and a
 * fresh manager shows what the screen saved. dialog() and press() idle the looper so posted UI
 * work has run before a test looks at the result. labels, row and clickSection find rows by the
 * text of their textView_label.
 */
package com.quabevan.codybones;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

//shared steps of the list-layer tests: a clock at a known day, seeded data files, the screen's rows and dialogs
class ListTestSupport {
    static final long T0 = 1772000000000L; //2026-02-25 06:13:20 UTC

    /**
     * The Robolectric application that every helper uses for resources, preferences and files.
     */
    static Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Call this before building a manager or starting the screen, so that each time read by the
     * code under test starts at T0 and formats in UTC.
     */
    static void startClock() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        SystemClock.setCurrentTimeMillis(T0);
    }

    /**
     * Advances the paused main looper, and the clock with it, by d, running any messages and
     * timers that fall due on the way.
     */
    static void idle(Duration d) { shadowOf(Looper.getMainLooper()).idleFor(d); }

    static void setPref(int keyresid, Object val) {
        // The package name plus "_preferences" names the app's default preferences file. Booleans
        // are written as booleans and any other value as its string, and commit writes
        // synchronously, before the next step runs.
        android.content.SharedPreferences.Editor ed = app().getSharedPreferences(app().getPackageName() + "_preferences", 0).edit();
        if (val instanceof Boolean) ed.putBoolean(app().getString(keyresid), (Boolean) val);
        else ed.putString(app().getString(keyresid), val.toString());
        ed.commit();
    }

    //a manager on the list's data file, as the receiver and the widget make one
    static EntryManagerL manager() {
        EntryManagerL em = new EntryManagerL();
        em.init(null, "test", null, null, app(), EntryManagerL.get_default_datafilename(app()), false);
        em.postInit();
        // Loads whatever was saved earlier, so a fresh manager also serves as a check of what
        // reached the file.
        em.loadDataFromDefaultFile(false);
        return em;
    }

    /**
     * Sets the label and section path, appends the entry and saves the whole list. Changes made to
     * eobj afterwards need their own save.
     */
    static <T extends EntryObject> T seed(EntryManagerL em, T eobj, String label, String section) {
        eobj.set_displaylabel(label);
        eobj.set_sectiontag(section);
        em.get_entryobjects().add(eobj);
        em.saveDataToDefaultFile();
        return eobj;
    }

    /**
     * An engaged reminder of the given minutes on a LastTime entry in the General section, seeded
     * and saved.
     */
    static EntryObject_LastTime seedReminder(EntryManagerL em, String label, long lasttime, int minutes) {
        EntryObject_LastTime lt = new EntryObject_LastTime(em);
        lt.set_lasttime(lasttime);
        lt.get_reminder_timerhelper().set_isengaged(true);
        lt.get_reminder_timerhelper().set_reminder_length(minutes);
        lt.get_reminder_timerhelper().set_reminder_units("min");
        return seed(em, lt, label, "");
    }

    static ActivityController<CodyBonesMainActivityL> start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible with the given
        // intent.
        return Robolectric.buildActivity(CodyBonesMainActivityL.class, intent).setup();
    }

    static ArrayList<String> labels(CodyBonesMainActivityL act, int groupid) {
        ArrayList<String> out = new ArrayList<String>();
        ViewGroup group = act.findViewById(groupid);
        for (int i = 0; i < group.getChildCount(); i++) out.add(((TextView) group.getChildAt(i).findViewById(R.id.textView_label)).getText().toString());
        return out;
    }

    static View row(CodyBonesMainActivityL act, String label) {
        ViewGroup group = act.findViewById(R.id.layout_entries);
        // Returns the first row with that label. An unknown label gives an index of -1, for which
        // getChildAt returns null.
        return group.getChildAt(labels(act, R.id.layout_entries).indexOf(label));
    }

    static String dateLabel(CodyBonesMainActivityL act, String label) {
        return ((TextView) row(act, label).findViewById(R.id.textView_labelDate)).getText().toString();
    }

    static void clickSection(CodyBonesMainActivityL act, String label) {
        ViewGroup group = act.findViewById(R.id.layout_sections);
        group.getChildAt(labels(act, R.id.layout_sections).indexOf(label)).performClick();
    }

    static AlertDialog dialog() {
        // Idles first, so a dialog posted by the last click is showing. The result is the latest
        // AlertDialog, which may already have been dismissed.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void type(AlertDialog d, int id, String text) { ((EditText) d.findViewById(id)).setText(text); }

    static void press(AlertDialog d, int which) {
        // Idles after the click, so work posted by the button's listener, such as a follow-up
        // dialog or a redraw, has finished.
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
