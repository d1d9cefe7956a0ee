package com.quabevan.codybones;

/**
 * One timer of an entry object. A one-shot timer fires once at its scheduled time; a repeating one
 * (interval > 0) is scheduled again each time it fires. A scheduled time of 0 means not pending.
 */
public class ETimerItem {
    ETimerManager timermanager = null;
    EntryObject entryobject;
    String timerTag;
    String message = "";
    String alarmNotificationMessage = "";
    /**
     * 0 means not pending.
     */
    long timeScheduled = 0;

    boolean flag_oneshot = true;
    boolean flag_enabled = true;
    long interval = 0;

    public ETimerItem(String p_timerTag, EntryObject p_entryobject) {
        timerTag = p_timerTag;
        entryobject = p_entryobject;
    }

    public String get_timerTag() { return timerTag; }
    public EntryObject get_entryObject() { return entryobject; }

    public String get_message() { return message; }
    public void set_messsage(String p_message) { message = p_message; }

    //the text an offline alarm carries for this timer
    public String get_alarmNotificationMessage() { return alarmNotificationMessage; }
    public void set_alarmNotificationMesssage(String p_message) { alarmNotificationMessage = p_message; }

    public long get_timeScheduled() { return timeScheduled; }

    //a new time takes effect at once: the manager's next wake-up is recalculated
    public void set_timeScheduled(long p_time) {
        timeScheduled = p_time;
        // Takes effect only while the timer is registered with a manager.
        if (timermanager != null) timermanager.reschedule();
    }

    /**
     * No reschedule is made here. New values apply at the manager's next reschedule.
     */
    public void set_vals(boolean p_oneshot, boolean p_enabled, long p_interval) {
        flag_oneshot = p_oneshot;
        flag_enabled = p_enabled;
        interval = p_interval;
    }

    public boolean get_isOneShot() { return flag_oneshot; }

    /**
     * A disabled timer, or one with time 0, is never pending.
     */
    public boolean isPending() { return flag_enabled && timeScheduled > 0; }

    /**
     * A timer is due at its scheduled time exactly, not only after it.
     */
    public boolean isDue(long now) { return isPending() && timeScheduled <= now; }
}
