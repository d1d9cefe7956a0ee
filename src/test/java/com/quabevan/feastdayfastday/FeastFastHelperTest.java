/*
 * Robolectric tests of FeastFastHelper as EntryManager_App builds it, driven by advancing the main
 * looper's clock instead of real time. Each test starts from a fresh manager bound to the app's
 * data file, with preferences applied so the default mode durations hold. The tests cover catching
 * up several expired modes at once, how points are earned, how mode start times are clamped, and
 * how a corrupt data file is rejected.
 */
package com.quabevan.feastdayfastday;

import android.app.Application;
import android.os.Looper;

import com.quabevan.codybones.ETimerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeastFastHelperTest {
    /**
     * Milliseconds in one minute (60,000), so durations can be written as minute counts.
     */
    static final long MIN = 60 * 1000;
    Application app;
    EntryManager_App emanager;
    FeastFastHelper ff;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Besides moving off zero, two days leaves room for tests that set a start time hours in
        // the past, such as three hours back, without going negative.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(2)); //a clock well past zero
        emanager = new EntryManager_App();
        emanager.init(null, "test", null, null, app, app.getString(R.string.program_datafilename), true);
        // postInit runs after init, and the helper is fetched only after both, so it is fully
        // wired when the tests use it.
        emanager.postInit();
        ff = emanager.get_feasfastthelper();
        ff.preferencesChange(); //defaults: normal 360, feast 120, fast 960 minutes
    }

    /**
     * Advances the looper's clock by ms and runs any tasks that fall due within that span, so time
     * passes as the helper sees it.
     */
    void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aLongAbsenceCatchesUpBackToBackAndStopsAtNormalReady() {
        ff.setCurrentMode("feast");
        ff.setCurrentModeStartTime(ff.get_apparentTime());
        long feastStart = ff.get_modeStartTime();
        // 120 + 960 + 360 = 1440 minutes, which is 24 hours, plus one second, so the feast, the
        // fast and the normal period all expire and the clock lands one second past the end of
        // normal.
        later((120 + 960 + 360) * MIN + 1000);

        assertEquals(true, ff.checkTimeAndAdvance(false));
        assertEquals("normalready", ff.get_currentMode());
        // The new start is the sum of the durations (feastStart + 86,400,000 ms), not the time of
        // the check, so no time is lost between back-to-back modes.
        assertEquals(feastStart + (120 + 960 + 360) * MIN, ff.get_modeStartTime());
        assertEquals(-1000, ff.calcTimeLeft()); //normalready counts up
        assertEquals("+0h:00m:01s", ff.calcTimerString());
        // With nothing left to advance, a second check returns false.
        assertFalse(ff.checkTimeAndAdvance(false));
    }

    @Test
    public void pointsBankWholeQuarterHoursAndEnteringFastPaysOnlyUnusedFeast() {
        ff.setCurrentMode("normalready");
        ff.setCurrentModeStartTime(ff.get_apparentTime());
        // 44 minutes is two whole quarter hours (30 minutes) plus 14 spare minutes, which do not
        // count, so 2 points are pending.
        later(44 * MIN);
        assertEquals("$2", ff.getPointsString()); //pending points show before they are banked
        ff.userClicksModeAdvanceButton(false);
        assertEquals(2, ff.get_points());

        later(60 * MIN); //an hour of the two-hour feast is left: 4 points
        ff.enterFastNow();
        assertEquals(6, ff.get_points());
        assertEquals("fast", ff.get_currentMode());

        ff.setCurrentMode("feast");
        // The feast started 180 minutes ago but lasts 120, so it ended 60 minutes ago and the
        // bonus is clamped at 0 rather than going negative.
        ff.setCurrentModeStartTime(ff.get_apparentTime() - 3 * 60 * MIN); //a feast already over pays nothing
        assertEquals(0, ff.calcBonusPoints_EnterFastNow());
        ff.setPoints(1234567);
        // Large totals are grouped by thousands with commas.
        assertEquals("$1,234,567", ff.getPointsString());
    }

    @Test
    public void modeStartsNeverLieInTheFutureOrBeforeZero() {
        long now = ff.get_apparentTime();
        ff.setCurrentModeStartTime(now + 5 * MIN);
        // A start five minutes in the future is pulled back to the current apparent time.
        assertEquals(now, ff.get_modeStartTime());
        ff.setCurrentModeStartTime(-7);
        // A negative start is also replaced by the current time, not by zero.
        assertEquals(now, ff.get_modeStartTime());
        // 5 h 3 min plus 7,999 ms displays as 07 s: the fraction of a second is dropped, not
        // rounded up to 08.
        assertEquals("5h:03m:07s", ETimerManager.calcNiceTimeLeftClockStyle((5 * 60 + 3) * MIN + 7999));
    }

    @Test
    public void aDamagedDataFileIsRefusedAndTheStateKept() throws Exception {
        ff.setCurrentMode("fast");
        // Mode 0 opens the data file privately and overwrites it, so only the broken text remains.
        try (FileOutputStream out = app.openFileOutput(app.getString(R.string.program_datafilename), 0)) {
            out.write("{not json".getBytes());
        }
        // The load reports failure, and the mode already in memory is left unchanged.
        assertFalse(emanager.loadDataFromDefaultFile(false));
        assertEquals("fast", ff.get_currentMode());
    }
}
