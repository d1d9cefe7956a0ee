package com.quabevan.codybones;

/**
 * A repeating timer that runs only while its entry is visible, e.g. to keep a time-since label
 * current. The update rate is the shortest period it repeats at.
 */
public class ObjectUpdateTimerHelper extends ObjectTimerHelper {
    int updateRate = 1000;

    public ObjectUpdateTimerHelper(EntryManagerL _emanager, EntryObject _entryobject, String _uniqueid) {
        super(_emanager, _entryobject, _uniqueid);
    }

    public void set_updateRate(int ms) {
        updateRate = ms;
        // A running timer picks up the new rate at once.
        if (timer != null) timer.set_vals(flag_oneshot, flag_enabled, calcPeriod());
    }

    long calcPeriod() {
        // Never faster than the update rate. E.g. interval 0 with a rate of 1000 gives 1000 ms;
        // interval 5000 gives 5000.
        return Math.max(interval, updateRate);
    }

    //visible: the timer runs (created and scheduled if it isn't); hidden: it is destroyed
    public void updateTimers_Visible(boolean visible) {
        // A disabled helper keeps no timer even while visible.
        if (!visible || !flag_enabled) {
            destoryTimer();
            return;
        }
        createTimerIfNeeded();
        timer.set_vals(flag_oneshot, flag_enabled, calcPeriod());
        // A pending timer is left alone, so toggling visibility does not push its next run back.
        // The first run is at max(firstdelay, updateRate), e.g. 1000 ms when firstdelay is 0.
        if (!timer.isPending()) timer.set_timeScheduled(calcCurrentTimestamp() + Math.max(firstdelay, updateRate));
    }
}
