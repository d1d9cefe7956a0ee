/*
 * Checks the rules beneath the list on a fresh manager, with the clock fixed at T0 and the zone at
 * UTC. It covers when a LastTime entry's reminder comes due and repeats, how its time-since label
 * reads, and how a data file is read and synced with live entries. It also checks how sorting
 * keeps headers and section starters in place. Every entry is built in memory through the manager
 * from ListTestSupport, and no test here starts the screen.
 */
package com.quabevan.codybones;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import static com.quabevan.codybones.ListTestSupport.*;
import static org.junit.Assert.*;

//the rules the list and reminder jobs rest on
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {
    /**
     * One minute in milliseconds. The reminders below use "min" units, so each expected date is T0
     * plus a count of these.
     */
    static final long MIN = 60000;
    /**
     * Rebuilt by setUp for every test, after the clock is fixed, so each entry's times count from
     * T0.
     */
    EntryManagerL em;

    @Before
    public void setUp() {
        // Runs first so the manager and every entry made afterwards see T0 as now and UTC as the
        // zone.
        startClock();
        em = manager();
    }

    /**
     * Builds an engaged minute-unit reminder on a new LastTime entry last pressed at lasttime.
     * length is the reminder length and overdue the overdue length, and the cases below pass 0 for
     * whichever one is not under test.
     */
    ObjectReminderTimerHelper reminder(long lasttime, int length, int overdue) {
        EntryObject_LastTime lt = new EntryObject_LastTime(em);
        lt.set_lasttime(lasttime);
        ObjectReminderTimerHelper r = lt.get_reminder_timerhelper();
        r.set_isengaged(true);
        r.set_reminder_length(length);
        r.set_overdue_length(overdue);
        r.set_reminder_units("min");
        return r;
    }

    @Test
    public void reminderDatesFollowTheFirstDueThenHalfSpanRepeatsNeverUnderAMinute() {
        // Worked trace: last pressed at T0 with a 60-minute length, the first reminder falls at T0
        // + 60 min. After 70 idle minutes it is due but not yet reminded, so the next date is now.
        // Once reminded at T0 + 61 min, the next repeat comes half the 60-minute span later, at T0
        // + 90 min.
        ObjectReminderTimerHelper r = reminder(T0, 60, 0);
        assertEquals(T0 + 60 * MIN, r.calcReminderDate_next());
        idle(Duration.ofMinutes(70));
        assertEquals(ETimerManager.get_nowtime(), r.calcReminderDate_next()); //due, never reminded: now
        r.set_lastReminderTime(T0 + 61 * MIN);
        assertEquals(T0 + 90 * MIN, r.calcReminderDate_next());
        assertEquals(T0 + 30 * MIN, reminder(T0, 60, 30).calcReminderDate_first()); //the shorter length wins
        // A 1-minute length would give a 30-second half-span repeat, but the expected interval is
        // one full minute.
        assertEquals(MIN, reminder(T0, 1, 0).calc_reminderNextIntervalMs());
        ObjectReminderTimerHelper bad = reminder(T0, 1, 0);
        // An unrecognised unit makes the overdue calculation fail with an AssertionError rather
        // than return a length.
        bad.set_reminder_units("fortnight");
        assertThrows(AssertionError.class, bad::calc_reminderOverdueMs);
    }

    @Test
    public void timeSinceLabelsSayDueOverdueAgoOrRecentlyAtTheDetailCount() {
        assertEquals("1 hour until due", reminder(0, 0, 60).calcTimeSinceLabel()); //never pressed: time left
        // 65.5 minutes later, against a 60-minute overdue length, the entry is 5 minutes late, and
        // the half minute does not appear in the label.
        idle(Duration.ofMinutes(65).plusSeconds(30));
        assertEquals("5 minutes overdue", reminder(T0, 0, 60).calcTimeSinceLabel());
        assertEquals("1 hour, 5 minutes ago", reminder(T0, 0, 0).calcTimeSinceLabel());
        // 20 seconds since the press is short enough to read as recent.
        assertEquals("recently", reminder(ETimerManager.get_nowtime() - 20000, 0, 0).calcTimeSinceLabel());
        // The manager sees the new detail count only after cachePreferences. With one unit
        // allowed, the same 1 hour 5 minute span shrinks to its largest unit.
        setPref(R.string.option_temporal_detailcount, "1");
        em.cachePreferences();
        assertEquals("1 hour ago", reminder(T0, 0, 0).calcTimeSinceLabel());
    }

    @Test
    public void dataFileReadsOldKeysSkipsUnknownTypesAndSyncKeepsNewerLiveEntries() throws Exception {
        // Entry a uses the older keys, a formatted lastdate and reminderdays. Entry b has a
        // classid that no entry type matches. Entry c is a plain note with an edit stamp of 5.
        String file = "{\"entries\":[{\"classid\":\"LastTime\",\"guid\":\"a\",\"label\":\"Old\",\"lastdate\":\"02/20/2026 - 10:00:00\",\"reminderdays\":3},"
                + "{\"classid\":\"Gone\",\"guid\":\"b\"},{\"classid\":\"SimpleString\",\"guid\":\"c\",\"label\":\"Note\",\"timestamp_edited\":5}]}";
        // A load with false, unlike the sync at the end of the test. The Gone entry is dropped,
        // which leaves two entries.
        em.loadDataFromStream_syncd_AppGetFromJson(JsonParser.parseString(file).getAsJsonObject(), false);
        assertEquals(2, em.get_entryobjects().size());
        EntryObject_LastTime lt = (EntryObject_LastTime) em.findEntryObjectByGuidstring("a");
        // The lastdate text is read as month/day/year with a 24-hour time, in the UTC zone that
        // startClock set.
        assertEquals("2026-02-20 10:00", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(lt.get_lasttime()));
        assertTrue(lt.get_reminder_timerhelper().get_isengaged());
        // reminderdays of 3 becomes an engaged reminder whose overdue length is 3 × 86,400,000 =
        // 259,200,000 ms.
        assertEquals(3 * 86400000L, lt.get_reminder_timerhelper().calc_reminderOverdueMs());

        JsonObject saved = new JsonObject();
        // A snapshot of the current entries, in the same JSON shape the loader reads.
        em.saveDataToStream_syncd_AppAddToJson(saved);
        em.findEntryObjectByGuidstring("c").set_displaylabel("Edited here");
        em.findEntryObjectByGuidstring("c").updateTimestamp_Modified_Data(); //newer than the file's copy
        saved.getAsJsonArray("entries").remove(0); //"a" was deleted by the other writer
        // Synced with true: the file's removal of a wins over the live copy, while c's live edit,
        // stamped after the snapshot, is kept over the file's older label.
        em.loadDataFromStream_syncd_AppGetFromJson(saved, true);
        assertEquals(1, em.get_entryobjects().size());
        assertEquals("Edited here", em.get_entryobjects().get(0).get_displaylabel());
    }

    @Test
    public void sortingMovesEntriesOnlyBetweenHeadersAndStarters() {
        // The header at index 0 and the section starter at index 3 split the list into two runs, b
        // A and d C, and each run is sorted on its own.
        EntryObjectListA list = new EntryObjectListA();
        String[] labels = {"h", "b", "A", "s", "d", "C"};
        for (int i = 0; i < labels.length; i++) {
            EntryObject e = (i == 0) ? new EntryObject_CategoryHeader(em) : (i == 3) ? new EntryObject_SectionStarter(em) : new EntryObject_SimpleString(em);
            e.set_displaylabel(labels[i]);
            e.timestamp_edited = -i; //the earlier in the list, the newer
            list.add(e);
        }
        // Each run is ordered by label, while h and s keep their places.
        list.doSort("label", em);
        assertEquals(Arrays.asList("h", "A", "b", "s", "C", "d"), Arrays.asList(list.stream().map(EntryObject::get_displaylabel).toArray()));
        // Edited order puts the largest stamp first. Each later entry got a smaller stamp, so this
        // restores the order the entries were added in.
        list.doSort("edited", em);
        assertEquals(Arrays.asList("h", "b", "A", "s", "d", "C"), Arrays.asList(list.stream().map(EntryObject::get_displaylabel).toArray()));
    }
}
