package com.quabevan.codybones;

/**
 * Owns one timer (ETimerItem) of an entry object in its manager's ETimerManager; the timer is
 * created on demand and destroyed when no longer wanted.
 */
public class ObjectTimerHelper {
    EntryManagerL emanager;
    EntryObject entryobject;
    String uniqueid;
    ETimerItem timer = null;

    boolean flag_oneshot = true;
    boolean flag_enabled = true;
    long interval = 0;
    long firstdelay = 0;

    public ObjectTimerHelper(EntryManagerL _emanager, EntryObject _entryobject, String _uniqueid) {
        emanager = _emanager;
        entryobject = _entryobject;
        uniqueid = _uniqueid;
    }

    public long calcCurrentTimestamp() {
        return ETimerManager.get_nowtime();
    }

    public void createTimerIfNeeded() {
        // At most one timer per helper; repeated calls keep the existing one.
        if (timer != null) return;
        timer = new ETimerItem(uniqueid, entryobject);
        // firstdelay is not handed to the timer here; the caller schedules the first run.
        timer.set_vals(flag_oneshot, flag_enabled, interval);
        emanager.get_timermanager().addTimer(timer);
    }

    public void destoryTimer() {
        if (timer == null) return;
        emanager.get_timermanager().removeTimer(timer);
        // Cleared after removal, so the next createTimerIfNeeded adds a fresh timer.
        timer = null;
    }

    /**
     * One-shot timers fire once at the time set on them; others repeat every interval, the first
     * time after firstdelay.
     */
    public void set_vals(boolean p_oneshot, boolean p_enabled, long p_interval, long p_firstdelay) {
        flag_oneshot = p_oneshot;
        flag_enabled = p_enabled;
        interval = p_interval;
        firstdelay = p_firstdelay;
        // The values are stored even without a timer and are applied when one is created.
        if (timer != null) timer.set_vals(flag_oneshot, flag_enabled, interval);
    }
}
