package com.quabevan.codybones;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Time for the framework: the clock every timer and label reads, and the nice time strings.
 * An instance runs a manager's timers (ETimerItem) on the main looper while it is started; a
 * due timer calls its entry object's triggerTimer.
 */
public class ETimerManager {

    //units for nice time strings, smallest first; a "nice time level" is an index into these
    static final long[] DEF_NiceTimeUnitsMs = {1000L, 60 * 1000L, 3600 * 1000L, 24 * 3600 * 1000L, 7 * 24 * 3600 * 1000L, 30 * 24 * 3600 * 1000L, 365 * 24 * 3600 * 1000L};
    /**
     * Names parallel to DEF_NiceTimeUnitsMs, so all three arrays must keep the same length and
     * order. A month counts as 30 days, a year as 365.
     */
    static final String[] DEF_NiceTimeUnitNames = {"second", "minute", "hour", "day", "week", "month", "year"};
    static final String[] DEF_NiceTimeUnitShortNames = {"s", "m", "h", "d", "w", "mo", "y"};

    public static long get_nowtime() {
        return System.currentTimeMillis();
    }

    /**
     * Clock style "5h:03m:12s"; a negative time is time already passed and shows with a leading
     * "+".
     */
    public static String calcNiceTimeLeftClockStyle(long timeleftms) {
        // For example, -3723000 gives "+1h:02m:03s". Hours do not wrap into days, so 90000000
        // gives "25h:00m:00s".
        String sign = (timeleftms < 0) ? "+" : "";
        long secs = Math.abs(timeleftms) / 1000;
        return String.format("%s%dh:%02dm:%02ds", sign, secs / 3600, (secs / 60) % 60, secs % 60);
    }

    /**
     * Describes the time from fromtime to totime, e.g. "2 hours, 5 minutes until due". A positive
     * span (totime later) gets suffix_ahead, a negative one suffix_past. At most detaillevels units
     * are shown, none smaller than the granularity level. When fewer than minunits units are
     * left (the span is below the granularity), flag_usenear gives the near texts, else "0"
     * of the granularity unit. flag_shortunits writes "2h 5m"; flag_showsign puts +/- in front.
     */
    public static String calcNiceTimeStringLeft(long fromtime, long totime, String suffix_ahead, String suffix_past,
                                                int detaillevels, int granularitylevel, boolean flag_shortunits, int minunits,
                                                boolean flag_usenear, String neartext_ahead, String neartext_past, boolean flag_showsign) {
        long diff = totime - fromtime;
        // A zero span counts as ahead.
        boolean ahead = diff >= 0;
        long remaining = Math.abs(diff);
        // The granularity is clamped to a valid unit index, 0 to 6.
        int lowest = Math.max(0, Math.min(granularitylevel, DEF_NiceTimeUnitsMs.length - 1));

        StringBuilder text = new StringBuilder();
        int shown = 0, levelsused = 0;
        for (int level = DEF_NiceTimeUnitsMs.length - 1; level >= lowest && levelsused < detaillevels; level--) {
            long count = remaining / DEF_NiceTimeUnitsMs[level];
            remaining -= count * DEF_NiceTimeUnitsMs[level];
            // For example, a span of 2 days 5 minutes with detaillevels 2 gives "2 days": the
            // empty hour uses up the second level.
            if (shown > 0) levelsused++; //once started, a zero unit still uses up a level
            if (count == 0) continue;
            if (shown == 0) levelsused++;
            if (shown > 0) text.append(flag_shortunits ? " " : ", ");
            text.append(calcNiceUnitString(count, level, flag_shortunits));
            shown++;
        }
        // For example, 30 s at minute granularity shows nothing, so the result is the near text or
        // "0 minutes".
        if (shown < minunits) {
            if (flag_usenear) return ahead ? neartext_ahead : neartext_past;
            text.setLength(0);
            text.append(calcNiceUnitString(0, lowest, flag_shortunits));
        }

        String suffix = ahead ? suffix_ahead : suffix_past;
        // Suffixes must not be null. An empty suffix adds nothing.
        if (!suffix.equals("")) text.append(" ").append(suffix);
        if (flag_showsign) text.insert(0, ahead ? "+" : "-");
        return text.toString();
    }

    static String calcNiceUnitString(long count, int level, boolean flag_shortunits) {
        if (flag_shortunits) return count + DEF_NiceTimeUnitShortNames[level];
        // Only a count of exactly 1 drops the plural "s".
        return count + " " + DEF_NiceTimeUnitNames[level] + (count == 1 ? "" : "s");
    }

    //----------------------------------------------------------------------------------------------
    //the timers
    ArrayList<ETimerItem> items = new ArrayList<ETimerItem>();
    /**
     * Timers fire on the main thread, whatever thread adds them.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    boolean flag_running = false;
    Runnable runner = new Runnable() {
        public void run() {
            // A fire may change timers, so the next wake-up is computed afterwards.
            triggerDueTimers(null);
            reschedule();
        }
    };

    public void addTimer(ETimerItem item) {
        // Adding a timer twice has no effect.
        if (items.contains(item)) return;
        item.timermanager = this;
        items.add(item);
        reschedule();
    }

    public void removeTimer(ETimerItem item) {
        items.remove(item);
        // The link is cleared so that a later set_timeScheduled on this timer no longer
        // reschedules this manager.
        item.timermanager = null;
        reschedule();
    }

    public ArrayList<ETimerItem> get_timersForEntryObject(EntryObject eobj) {
        ArrayList<ETimerItem> found = new ArrayList<ETimerItem>();
        for (ETimerItem item : items) {
            if (item.get_entryObject() == eobj) found.add(item);
        }
        return found;
    }

    //one-shot timers still to fire: what an offline alarm has to stand in for
    public ArrayList<ETimerItem> get_pendingOneShotTimers() {
        ArrayList<ETimerItem> found = new ArrayList<ETimerItem>();
        for (ETimerItem item : items) {
            if (item.get_isOneShot() && item.isPending()) found.add(item);
        }
        return found;
    }

    //started, due timers fire on the main looper; stopped, they wait
    public void start() {
        flag_running = true;
        reschedule();
    }

    public void stop() {
        flag_running = false;
        // Stopping only cancels the wake-up. Timers keep their scheduled times and fire on the
        // next start if due.
        handler.removeCallbacks(runner);
    }

    /**
     * Fires the timers that are due now (of one entry object, or all with null). A repeating timer
     * is scheduled again before it fires; a one-shot one is spent. Returns true if any fired.
     */
    public boolean triggerDueTimers(EntryObject eobj) {
        long now = get_nowtime();
        boolean fired = false;
        // Iterates over a copy, since triggerTimer may add or remove timers.
        for (ETimerItem item : new ArrayList<ETimerItem>(items)) {
            if (eobj != null && item.get_entryObject() != eobj) continue;
            if (!items.contains(item) || !item.isDue(now)) continue; //an earlier trigger may have removed it
            // The new time is set before the callback, so triggerTimer sees it and may override
            // it. A repeat counts from now, and an interval of at least 1 ms keeps an interval of
            // 0 from turning into "not pending".
            item.timeScheduled = item.get_isOneShot() ? 0 : now + Math.max(item.interval, 1);
            item.get_entryObject().triggerTimer(item);
            fired = true;
        }
        return fired;
    }

    //wakes up at the earliest pending timer
    void reschedule() {
        // Only one wake-up is ever queued.
        handler.removeCallbacks(runner);
        if (!flag_running) return;
        long earliest = 0;
        for (ETimerItem item : items) {
            if (item.isPending() && (earliest == 0 || item.get_timeScheduled() < earliest)) earliest = item.get_timeScheduled();
        }
        // A time already past is posted with delay 0. With nothing pending, nothing is posted.
        if (earliest > 0) handler.postDelayed(runner, Math.max(0, earliest - get_nowtime()));
    }
}
