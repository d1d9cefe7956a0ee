/*
 * Drives CodyBonesMainActivityL through Robolectric, starting from a data file seeded beforehand
 * and a clock fixed at T0. It checks the section sidebar and its counts, the entry rows, and the
 * add, edit, view, delete, history and date-picker dialogs. After an action, a fresh manager from
 * manager() reads the file back to show the change was saved. Later tests check the saved JSON,
 * the merge of another writer's changes on resume, and the start extras that open an entry, a
 * section or the add dialog.
 */
package com.quabevan.codybones;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static com.quabevan.codybones.ListTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

//the list screen, run from CodyBonesMainActivityL
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
    /**
     * Writes entries to the default data file before start(), so the screen loads them. seed saves
     * after each add.
     */
    EntryManagerL seeder;

    @Before
    public void setUp() {
        startClock();
        seeder = manager();
    }

    @Test
    public void sidebarShowsSectionsWithCountsAndTheSelectedSectionsSortedRows() {
        // An empty section puts the entry under General. The slash in Home/Kitchen files Paint in
        // a Kitchen sub-section of Home.
        seed(seeder, new EntryObject_LastTime(seeder), "Brushed teeth", "");
        seed(seeder, new EntryObject_SimpleString(seeder), "buy milk", "Home");
        seed(seeder, new EntryObject_SimpleString(seeder), "Adjust hinge", "Home");
        seed(seeder, new EntryObject_ProgressBar(seeder), "Paint", "Home/Kitchen");
        seed(seeder, new EntryObject_SimpleString(seeder), "Report", "Work");
        ActivityController<CodyBonesMainActivityL> ctl = start(new Intent());
        CodyBonesMainActivityL act = ctl.get();

        // Reminders is listed even with nothing due. Home's count of 3 includes Paint from
        // Home/Kitchen, and Kitchen has no sidebar row of its own.
        assertEquals(Arrays.asList("Reminders (0)", "General (1)", "Home (3)", "Work (1)"), labels(act, R.id.layout_sections));
        clickSection(act, "Home (3)");
        // Inside Home the rows are in label order, and the Kitchen sub-section shows as its own
        // row, followed by Paint.
        assertEquals(Arrays.asList("Adjust hinge", "buy milk", "Kitchen", "Paint"), labels(act, R.id.layout_entries));
        ViewGroup sidebar = act.findViewById(R.id.layout_sections);
        // Home, the selected section at index 2, is drawn in the highlight colour, while General's
        // background colour is 0, which is fully transparent.
        assertEquals(0xFFB3E5FC, ((ColorDrawable) sidebar.getChildAt(2).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) sidebar.getChildAt(1).getBackground()).getColor());

        setPref(R.string.option_show_entry_counts, false);
        // After the option is turned off, a pause and resume rebuilds the sidebar without counts.
        ctl.pause().resume();
        assertEquals(Arrays.asList("Reminders", "General", "Home", "Work"), labels(act, R.id.layout_sections));
    }

    @Test
    public void addsEachTypeThroughTheEditDialogThenEditsAndDeletes() {
        CodyBonesMainActivityL act = start(new Intent()).get();
        String[] names = {"Dishes", "Book", ""}; //the note is left without a label
        for (int i = 0; i < 3; i++) {
            // MENU_ADD_FIRST + i picks the i-th entry type. Item 0 makes a LastTime, as the delete
            // button later shows, and item 2 makes a SimpleString.
            shadowOf(act).clickMenuItem(CodyBonesMainActivityL.MENU_ADD_FIRST + i);
            AlertDialog d = dialog();
            type(d, R.id.editText_label, names[i]);
            type(d, R.id.editText_section, "Chores");
            press(d, AlertDialog.BUTTON_POSITIVE);
        }
        assertEquals(Arrays.asList("Reminders (0)", "Chores (3)"), labels(act, R.id.layout_sections));
        // The note with no label is listed under its type name, in label order with the rest.
        assertEquals(Arrays.asList("Book", "Dishes", "SimpleString"), labels(act, R.id.layout_entries));

        // Opening the add dialog sets lastEditEntryObject. Cancel clears it and adds nothing, so
        // three entries remain.
        shadowOf(act).clickMenuItem(CodyBonesMainActivityL.MENU_ADD_FIRST);
        assertNotNull(act.get_emanagerl().get_lastEditEntryObject());
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertNull(act.get_emanagerl().get_lastEditEntryObject());
        assertEquals(3, act.get_emanagerl().get_entryobjects().size());

        // A long click opens the edit dialog. Moving Dishes to Kitchen creates that section, and
        // the entry list then shows Kitchen, which holds only the moved row.
        row(act, "Dishes").performLongClick();
        AlertDialog d = dialog();
        type(d, R.id.editText_label, "Wash dishes");
        type(d, R.id.editText_section, "Kitchen");
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Reminders (0)", "Chores (2)", "Kitchen (1)"), labels(act, R.id.layout_sections));
        assertEquals(Arrays.asList("Wash dishes"), labels(act, R.id.layout_entries));

        row(act, "Wash dishes").performLongClick();
        d = dialog();
        // The neutral button names the entry's type and asks for a confirmation before deleting.
        assertEquals("DELETE LASTTIME", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        press(d, AlertDialog.BUTTON_NEUTRAL);
        press(dialog(), AlertDialog.BUTTON_POSITIVE); //the confirmation
        assertEquals(Arrays.asList("Reminders (0)", "Chores (2)"), labels(act, R.id.layout_sections));
        // A fresh manager finds two entries, proving the delete was saved. The log line records
        // the deleted label.
        assertEquals(2, manager().get_entryobjects().size());
        assertTrue(ShadowLog.getLogsForTag(EntryManager.LOGTAG).stream().anyMatch(l -> l.msg.endsWith("(deleted Wash dishes)")));
    }

    @Test
    public void openingAnEntryShowsItsViewDialogWhoseEditAndCloseWork() {
        // The info text is set after seed has already saved, so a second save is needed for it to
        // reach the file.
        EntryObject note = seed(seeder, new EntryObject_SimpleString(seeder), "Gate code", "");
        note.set_infotext("4711");
        seeder.saveDataToDefaultFile();
        CodyBonesMainActivityL act = start(new Intent()).get();

        // A plain click opens the view dialog: its title is the label, the second child of its
        // content shows the info text, and the negative button opens the edit dialog.
        row(act, "Gate code").performClick();
        AlertDialog view = dialog();
        assertEquals("Gate code", shadowOf(view).getTitle().toString());
        assertEquals("4711", ((TextView) ((ViewGroup) shadowOf(view).getView()).getChildAt(1)).getText().toString());
        press(view, AlertDialog.BUTTON_NEGATIVE); //Edit
        AlertDialog edit = dialog();
        assertEquals("Edit Gate code", shadowOf(edit).getTitle().toString());
        assertEquals("4711", ((EditText) edit.findViewById(R.id.editText_infotext)).getText().toString());
        press(edit, AlertDialog.BUTTON_NEGATIVE);

        row(act, "Gate code").performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE); //Close
        // When the screen was opened normally, Close dismisses only the dialog and the activity
        // stays open.
        assertFalse(dialog().isShowing());
        assertFalse(act.isFinishing());

        //opened from a widget row, Close also leaves the screen
        Intent fromwidget = new Intent().putExtra(app().getString(R.string.bundleVarname_cbAction), "goto")
                .putExtra(app().getString(R.string.bundleVarname_cbGotoEntryGuid), note.get_guidstring())
                .putExtra(app().getString(R.string.widgetExtraVarname_wantsRemoteViewPopup), true);
        // With wantsRemoteViewPopup set, the goto extras open the entry's view dialog at start.
        CodyBonesMainActivityL act2 = start(fromwidget).get();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(act2.isFinishing());
    }

    @Test
    public void lastTimeNowLabelsHistoryAndItsEditDialog() {
        seed(seeder, new EntryObject_LastTime(seeder), "Watered plants", "");
        // A SimpleDateFormat pattern for the date part of the row's label.
        setPref(R.string.option_lasttime_dateformat, "yyyy-MM-dd HH:mm");
        ActivityController<CodyBonesMainActivityL> ctl = start(new Intent());
        CodyBonesMainActivityL act = ctl.get();
        // An entry that has not been pressed yet shows Never.
        assertEquals("Never", dateLabel(act, "Watered plants"));

        row(act, "Watered plants").findViewById(R.id.buttonNow).performClick();
        // Now records T0. The label is the date in the custom pattern, then the time-since text,
        // which reads recently this soon after the press.
        assertEquals("2026-02-25 06:13 - recently", dateLabel(act, "Watered plants"));
        idle(Duration.ofMinutes(66));
        // The row's label updates on its own while the looper idles, with no redraw call from the
        // test.
        assertEquals("2026-02-25 06:13 - 1 hour, 5 minutes ago", dateLabel(act, "Watered plants"));
        row(act, "Watered plants").findViewById(R.id.buttonNow).performClick();
        EntryObject_LastTime lt = (EntryObject_LastTime) act.get_emanagerl().get_entryobjects().get(0);
        long pressed = lt.get_lasttime();
        // History is newest first, one line per press, each in MM/dd/yyyy at h:mm:ss a form. Only
        // the prefix of the new line is checked.
        String[] history = lt.get_datehistorystring().split("\n");
        assertEquals(2, history.length);
        assertTrue(history[0].startsWith("02/25/2026 at 7:19:"));
        assertEquals("02/25/2026 at 6:13:20 AM", history[1]);

        // date_only drops the time-since part and leaves only the date of the last press.
        setPref(R.string.option_lasttime_whatshow, "date_only");
        ctl.pause().resume();
        assertEquals("2026-02-25 07:19", dateLabel(act, "Watered plants"));
        row(act, "Watered plants").performLongClick(); //an edit left open while the screen is away
        AlertDialog open = dialog();
        type(open, R.id.editText_infotext, "by the window");
        // Q is not a valid pattern letter, so after the resume the row shows an error text in
        // place of a date.
        setPref(R.string.option_lasttime_dateformat, "yyyy-QQ");
        ctl.pause().resume();
        assertEquals("bad date format(yyyy-QQ); fix in preferences", dateLabel(act, "Watered plants"));
        press(open, AlertDialog.BUTTON_POSITIVE); //keeps its edit
        assertEquals("by the window", act.get_emanagerl().get_entryobjects().get(0).get_infotext());
        // A fresh manager reads the info text back, so the edit made in the dialog reached the
        // file.
        assertEquals("by the window", manager().get_entryobjects().get(0).get_infotext());

        //history edits: an unparsable first line leaves the time, a date line sets it
        row(act, "Watered plants").performLongClick();
        AlertDialog d = dialog();
        // The typed history starts with a new first line, and whether that line parses decides the
        // entry's lasttime.
        type(d, R.id.editText_history, "last tuesday\n" + lt.get_datehistorystring());
        press(d, AlertDialog.BUTTON_POSITIVE);
        // The unparsable first line leaves lasttime at the second press.
        assertEquals(pressed, lt.get_lasttime());
        row(act, "Watered plants").performLongClick();
        d = dialog();
        type(d, R.id.editText_history, "12/24/25\n" + lt.get_datehistorystring()); //a two-digit year is this century's
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("2025-12-24", new java.text.SimpleDateFormat("yyyy-MM-dd").format(lt.get_lasttime()));
        row(act, "Watered plants").performLongClick();
        d = dialog();
        // The calendar button opens a DatePicker dialog. OK writes the chosen day as the new first
        // history line, and saving the edit dialog applies it.
        d.findViewById(R.id.imageButton_date).performClick();
        AlertDialog picker = dialog();
        ((DatePicker) shadowOf(picker).getView()).updateDate(2026, 0, 15);
        press(picker, AlertDialog.BUTTON_POSITIVE);
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(lt.get_datehistorystring().startsWith("01/15/2026 at ")); //at the time of day the picker is closed
        assertEquals("2026-01-15", new java.text.SimpleDateFormat("yyyy-MM-dd").format(lt.get_lasttime()));

        row(act, "Watered plants").performLongClick();
        d = dialog();
        d.findViewById(R.id.imageButton_date).performClick();
        DatePicker opened = (DatePicker) shadowOf(dialog()).getView(); //opens at the entry's date, not today
        assertEquals(Arrays.asList(2026, 0, 15), Arrays.asList(opened.getYear(), opened.getMonth(), opened.getDayOfMonth()));
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        // Clearing the history asks for a confirmation. Once it is confirmed and the edit is
        // saved, lasttime is 0 and the row reads Never again.
        d.findViewById(R.id.imageButton_clearhistory).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, lt.get_lasttime());
        assertEquals("Never", dateLabel(act, "Watered plants"));
    }

    @Test
    public void progressBarSliderStoresItsPositionAndTheEditSwitchesTheBarType() {
        // A new ProgressBar entry starts with its slider at 500.
        seed(seeder, new EntryObject_ProgressBar(seeder), "Book", "");
        CodyBonesMainActivityL act = start(new Intent()).get();
        SeekBar slider = (SeekBar) row(act, "Book").findViewById(R.id.seekBar);
        assertEquals(500, slider.getProgress());
        // The listener is called directly, as for a user drag. It stores 700, which is saved
        // straight away, since a fresh manager reads it back.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 700, true);
        assertEquals(700, ((EntryObject_ProgressBar) manager().get_entryobjects().get(0)).position);

        row(act, "Book").performLongClick();
        AlertDialog d = dialog();
        // Sets a max of 200, a current value of 50 and the second bar type. That type is stored as
        // readonly and drawn as a plain ProgressBar rather than a SeekBar.
        type(d, R.id.editText_maxValue, "200");
        type(d, R.id.editText_currentValue, "50");
        ((Spinner) d.findViewById(R.id.spinner_bartype)).setSelection(1);
        press(d, AlertDialog.BUTTON_POSITIVE);
        ProgressBar bar = (ProgressBar) row(act, "Book").findViewById(R.id.seekBar);
        assertFalse(bar instanceof SeekBar);
        assertEquals(200, bar.getMax());
        assertEquals(50, bar.getProgress());
        EntryObject_ProgressBar saved = (EntryObject_ProgressBar) manager().get_entryobjects().get(0);
        assertEquals("readonly", saved.bartype);
        assertEquals(200, saved.maxposition);
    }

    @Test
    public void entriesAreSavedWithTheirTypesComeBackMergeOnResumeAndReset() throws Exception {
        seed(seeder, new EntryObject_LastTime(seeder), "Watered plants", "");
        seed(seeder, new EntryObject_ProgressBar(seeder), "Book", "");
        seed(seeder, new EntryObject_SimpleString(seeder), "Gate code", "");
        ActivityController<CodyBonesMainActivityL> ctl = start(new Intent());
        // Presses Now, then takes the screen through to destroy, after which the data file is read
        // directly from disk.
        row(ctl.get(), "Watered plants").findViewById(R.id.buttonNow).performClick();
        long pressed = ((EntryObject_LastTime) ctl.get().get_emanagerl().get_entryobjects().get(0)).get_lasttime();
        ctl.pause().stop().destroy();

        // The file lives in the app's files directory, under the name given by
        // get_default_datafilename.
        File file = app().getFileStreamPath(EntryManagerL.get_default_datafilename(app()));
        JsonArray entries = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()))).getAsJsonObject().getAsJsonArray("entries");
        assertEquals(3, entries.size());
        JsonObject first = entries.get(0).getAsJsonObject();
        // Each saved entry carries its classid and classversion beside its own fields, and
        // lasttime is stored as epoch milliseconds.
        assertEquals("LastTime", first.get("classid").getAsString());
        assertEquals(1, first.get("classversion").getAsInt());
        assertEquals(pressed, first.get("lasttime").getAsLong());

        ctl = start(new Intent());
        CodyBonesMainActivityL act = ctl.get();
        // On reload the rows come back in label order with their types. With no date pattern set,
        // the label uses the default date and time form.
        assertEquals(Arrays.asList("Book", "Gate code", "Watered plants"), labels(act, R.id.layout_entries));
        assertTrue(dateLabel(act, "Watered plants").startsWith("Feb 25, 2026 6:13 AM"));

        //another writer (widget, alarm) changes the file while the screen is away
        ctl.pause();
        idle(Duration.ofMinutes(1));
        // While the screen is paused, a second manager renames the entry, moves its time back an
        // hour and saves the file. Resuming must show both changes.
        EntryManagerL other = manager();
        EntryObject_LastTime lt = (EntryObject_LastTime) other.findEntryObjectByGuidstring(first.get("guid").getAsString());
        lt.set_displaylabel("Watered ferns");
        lt.set_lasttime(T0 - 3600000, true);
        other.saveDataToDefaultFile();
        ctl.resume();
        assertTrue(dateLabel(act, "Watered ferns").startsWith("Feb 25, 2026 5:13 AM - 1 hour"));

        // Reset section, once confirmed, clears the LastTime time of the entry in the section and
        // saves it, so the row reads Never and the file holds 0.
        shadowOf(act).clickMenuItem(CodyBonesMainActivityL.MENU_RESET_SECTION);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Never", dateLabel(act, "Watered ferns"));
        assertEquals(0, ((EntryObject_LastTime) manager().get_entryobjects().get(0)).get_lasttime());
    }

    @Test
    public void startExtrasGoToAnEntryOrASectionOrOpenTheAddDialog() {
        EntryObject report = seed(seeder, new EntryObject_SimpleString(seeder), "Report", "Work");
        seed(seeder, new EntryObject_SimpleString(seeder), "Milk", "Yard");
        EntryObject bread = seed(seeder, new EntryObject_SimpleString(seeder), "Bread", "yard"); //filed under Yard
        // goto with an entry guid selects that entry's section, Yard, which shows both Bread and
        // Milk.
        Intent gotoentry = new Intent().putExtra(app().getString(R.string.bundleVarname_cbAction), "goto")
                .putExtra(app().getString(R.string.bundleVarname_cbGotoEntryGuid), bread.get_guidstring());
        ActivityController<CodyBonesMainActivityL> ctl = start(gotoentry);
        // Yard and yard fold into one section of two entries, and General, with no entries, is not
        // listed.
        assertEquals(Arrays.asList("Reminders (0)", "Work (1)", "Yard (2)"), labels(ctl.get(), R.id.layout_sections));
        assertEquals(Arrays.asList("Bread", "Milk"), labels(ctl.get(), R.id.layout_entries));
        // newIntent reaches the running screen, and a second goto switches it to Work.
        ctl.newIntent(gotoentry.putExtra(app().getString(R.string.bundleVarname_cbGotoEntryGuid), report.get_guidstring()));
        assertEquals(Arrays.asList("Report"), labels(ctl.get(), R.id.layout_entries));

        // The GotoSection start action takes a section guid made of "section:" and the section's
        // path.
        ctl.newIntent(new Intent().putExtra(app().getString(R.string.bundleVarname_cbOnStartAction), app().getString(R.string.bundleVarval_cbOnStartAction_GotoSection))
                .putExtra(app().getString(R.string.bundleVarname_cbGotoSectionGuid), "section:Yard"));
        assertEquals(Arrays.asList("Bread", "Milk"), labels(ctl.get(), R.id.layout_entries));

        // The add action opens the add dialog for the first type, LastTime.
        ctl.newIntent(new Intent().putExtra(app().getString(R.string.bundleVarname_cbAction), "add"));
        assertEquals("Add LastTime", shadowOf(dialog()).getTitle().toString());
    }
}
