/*
 * Adds reminder and overdue scheduling to the inherited timer for one entry object. Lengths are
 * stored as counts of a unit such as "day" and converted to milliseconds by calc_difMs. Dates are
 * measured from the explicit last time, or from the entry's edited timestamp when that is 0.
 * updateSetCreateDestroy is the main path: it destroys the timer when reminders are off or already
 * issued, otherwise it creates it, works out the next reminder time and a message, and schedules
 * it. The settings round-trip through the owning entry's JSON, which accepts older key forms, and
 * through edit view widgets.
 */
package com.quabevan.codybones;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;

public class ObjectReminderTimerHelper extends ObjectTimerHelper
{
    boolean isengaged = false;
    /**
     * -1 is treated by updateSetCreateDestroy as "suppress reminders" and destroys the timer. 0
     * means no reminder issued yet.
     */
    long lastReminderTime = 0;
    long nextReminderTime = 0;
    /**
     * 0 means the entry was never performed, which makes get_lasttime_fallback use the entry's
     * edited timestamp.
     */
    long internal_lasttime = 0;

    long reminder_length = 0;
    long overdue_length = 0;
    /**
     * This initializer calls emanager through get_rstring. It works because Java runs the
     * superclass constructor before subclass field initializers, so emanager is already set here.
     */
    String reminder_units = get_rstring(R.string.lastTimeReminderUnits_Default);

    /**
     * One minute (60,000 ms) is the shortest gap between repeated reminders.
     */
    static long DEF_Timer_DefaultNextIntervalMinMs = 60 * 1000;


    public ObjectReminderTimerHelper(EntryManagerL _emanager, EntryObject _entryobject, String _uniqueid)
    {
        super(_emanager, _entryobject, _uniqueid);
    }

    public boolean get_isengaged()
    {
        return isengaged;
    }

    public void set_isengaged(boolean engaged)
    {
        isengaged = engaged;
    }

    public long get_lastReminderTime()
    {
        return lastReminderTime;
    }

    public void set_lastReminderTime(long _val)
    {
        lastReminderTime = _val;
    }

    public void updateLastReminderTimestampNow()
    {
        lastReminderTime = this.calcCurrentTimestamp();
    }

    public String get_reminder_units()
    {
        return reminder_units;
    }

    public void set_reminder_units(String reminderunits)
    {
        reminder_units = reminderunits;
    }

    long get_overdue_length()
    {
        return overdue_length;
    }

    void set_overdue_length(long _overdue_length)
    {
        overdue_length = _overdue_length;
    }

    long get_reminder_length()
    {
        return reminder_length;
    }

    void set_reminder_length(long _reminder_length)
    {
        reminder_length = _reminder_length;
    }

    long get_lasttime()
    {
        return internal_lasttime;
    }

    void set_lasttime(long _lasttime)
    {
        internal_lasttime = _lasttime;
    }

    public long get_lasttime_fallback()
    {
        // Every date calculation starts from this value. It returns 0 only when both the explicit
        // time and the entry's edited timestamp are 0.
        long usetime = 0;

        if (internal_lasttime == 0)
        {
            // timer reset, never pressed before
            usetime = this.entryobject.get_timestamp_edited();
        }
        else
        {
            usetime = get_lasttime();
        }

        return usetime;
    }

    String get_rstring(int resid)
    {
        return emanager.get_rstring(resid);
    }

    public void set_messages(String _reminderinfo)
    {
        // The same text is used for the timer's message and for its alarm notification.
        this.timer.set_messsage(_reminderinfo);
        this.timer.set_alarmNotificationMesssage(_reminderinfo);
    }

    public void scheduleNextReminder(long _reminderTime)
    {
        nextReminderTime = _reminderTime;
        this.timer.set_timeScheduled(nextReminderTime);
    }


    // writes the fields of this helper into the json object of the owning entry object
    public void serializeToJsonObjectForEntryObject(JsonObject obj)
    {
        obj.addProperty("reminder_engaged", this.isengaged);
        obj.addProperty("lastReminderTime", this.lastReminderTime);
        obj.addProperty("reminder_length", this.reminder_length);
        obj.addProperty("overdue_length", this.overdue_length);
        obj.addProperty("reminder_units", this.reminder_units);
    }

    // restores the fields of this helper from the json object of the owning entry object
    public void deserializeFromJsonObjectForEntryObject(JsonObject obj)
    {
        // A missing reminder_engaged key leaves isengaged as it was. The reminder time accepts
        // either key spelling, and resets to 0 when both are absent.
        if (obj.has("reminder_engaged")) {this.isengaged = obj.getAsJsonPrimitive("reminder_engaged").getAsBoolean();}
        if (obj.has("lastReminderTime")) {this.lastReminderTime = obj.getAsJsonPrimitive("lastReminderTime").getAsLong();}
        else if (obj.has("lastremindertime")) {this.lastReminderTime = obj.getAsJsonPrimitive("lastremindertime").getAsLong();} else {this.lastReminderTime = 0;}

        // older format stored the reminder length as a day count
        if (obj.has("reminderdays"))
        {
            // Older data stored only a day count. Loading it forces the default units and turns
            // reminders on. The newer keys below, if present, then override these values.
            reminder_length = obj.getAsJsonPrimitive("reminderdays").getAsInt();
            reminder_units = get_rstring(R.string.lastTimeReminderUnits_Default);
            set_isengaged(true);
        }

        if (obj.has("reminder_length")) {this.reminder_length = obj.getAsJsonPrimitive("reminder_length").getAsLong();}
        if (obj.has("overdue_length")) {this.overdue_length = obj.getAsJsonPrimitive("overdue_length").getAsLong();}
        if (obj.has("reminder_units")) {this.reminder_units = obj.getAsJsonPrimitive("reminder_units").getAsString();}

    }

    /**
     * Copies settings only. Last time, last reminder time and the scheduled time stay with this
     * helper.
     */
    public void copymerge_structure(ObjectReminderTimerHelper orig)
    {
        isengaged = orig.get_isengaged();

        reminder_length = orig.get_reminder_length();
        overdue_length = orig.get_overdue_length();
        reminder_units = orig.get_reminder_units();
    }


    public boolean calcIsOverdue()
    {
        long firstremindertime = calcReminderDate_first();

        // Overdue here means the first reminder date has passed. With reminder 2 and overdue 5
        // days, it turns true after 2 days, before calcOverdueDate is reached.
        if (firstremindertime > 0 && firstremindertime <= calcCurrentTimestamp())
            return true;

        return false;
    }

    public long calcOverdueDate()
    {
        long overdueTime = 0;
        long lasttime = get_lasttime_fallback();

        // Returns 0, meaning "no overdue date", when there is no base time, reminders are off, or
        // overdue_length is 0.
        if (lasttime != 0 && get_isengaged() && overdue_length > 0)
        {
            overdueTime = lasttime + calc_overdueMs();
        }

        return overdueTime;
    }

    public long calcDurationOverdue(long currentTimestamp)
    {
        long durationOverdue = 0;

        long overduedate = this.calcOverdueDate();
        if (overduedate == 0)
            return 0;   // no overdue

        // This is negative before the due date, for example -3,600,000 when the due date is one
        // hour ahead. It is 0 only when no overdue date exists.
        durationOverdue = currentTimestamp - overduedate;

        return durationOverdue;
    }

    public long calcReminderDate_first()
    {
        long reminderTime = 0;
        long lasttime = get_lasttime_fallback();

        // Both lengths count here, so either the reminder length or the overdue length alone is
        // enough to produce a date.
        if (lasttime != 0 && this.is_reminderOverdueEngaged())
        {
            reminderTime = lasttime + calc_reminderOverdueMs();
        }

        return reminderTime;
    }

    public long calcReminderDate_next()
    {
        long reminderTime = this.calcReminderDate_first();

        if (reminderTime != 0)
        {
            long currentTime = calcCurrentTimestamp();
            long lasttimeFallback = get_lasttime_fallback();
            long lastReminderTime = get_lastReminderTime();

            // we need to see if lastReminderTime is LATER than our current "reminderTime".
            // if so, we need to advance reminderTime by our interval of calc_reminderNextIntervalMs(), repeatedly, until we get a reminder time that is past lastReminderTime
            if (reminderTime <= currentTime && lastReminderTime > lasttimeFallback)
            {
                long interval_ms = calc_reminderNextIntervalMs();
                while(reminderTime <= lastReminderTime)
                {
                    reminderTime = reminderTime + interval_ms;
                }
            }


            // A date still in the past is moved to now, so a due reminder is scheduled immediately
            // rather than in the past.
            if (reminderTime < currentTime)
                reminderTime = currentTime;

        }

        return reminderTime;
    }


    public String calcTimeSinceLabel()
    {
        String timesincelabel = "";

        long lasttimetime = get_lasttime_fallback();
        if (lasttimetime != 0)
        {
            long currenttime = calcCurrentTimestamp();

            calcReminderDate_first();
            long overduetime = calcOverdueDate();

            int detaillevels = emanager.get_prefhelperl().get_option_temporal_detailcount();
            int granularitylevel = emanager.get_current_granularity_level_asnicetimelevel();
            long explicitlastremindertime = get_lasttime();

            // A countdown or overdue text is shown once the due date has passed, or when the entry
            // was never explicitly performed. Otherwise the time since the explicit last time is
            // shown, and an empty string is returned when there is no base time.
            if (overduetime != 0 && (overduetime <= currenttime || explicitlastremindertime == 0))
                timesincelabel = ETimerManager.calcNiceTimeStringLeft(currenttime, overduetime, "until due", "overdue", detaillevels, granularitylevel, false, 1, true, "due soon", "overdue", false);
            else if (explicitlastremindertime != 0)
                timesincelabel = ETimerManager.calcNiceTimeStringLeft(explicitlastremindertime, currenttime, "ago", "", detaillevels, granularitylevel, false, 1, true, "recently", "", false);

        }

        return timesincelabel;

    }

    boolean is_reminderOverdueEngaged()
    {
        return (get_isengaged() && calc_reminderOverdueLength() > 0);
    }

    long calc_reminderOverdueLength()
    {
        long difftime = 0;

        // Uses the shorter of the two lengths when both are set, otherwise whichever is positive.
        // For example, reminder 3 and overdue 5 give 3, and reminder 0 and overdue 5 give 5.
        if (reminder_length > 0 && overdue_length > 0)
            difftime = Math.min(this.reminder_length, this.overdue_length);
        else if (reminder_length > 0 )
            difftime = this.reminder_length;
        else
            difftime = this.overdue_length;

        return difftime;
    }

    long calc_overdueMs()
    {
        if (get_isengaged() && this.overdue_length > 0)
            return calc_difMs(this.overdue_length);
        else
            return 0;
    }

    long calc_reminderOverdueMs()
    {
        if (is_reminderOverdueEngaged())
            return calc_difMs(calc_reminderOverdueLength());
        else
            return 0;
    }

    long calc_difMs(long numunits)
    {
        long ms_diff = 0;
        long unittime_ms = 0;

        // Months are counted as 30 days and years as 365. Any unit string not listed throws
        // AssertionError, so units must come from these exact values.
        if ( this.reminder_units.equals("ms") )
            unittime_ms = 1;
        else if ( this.reminder_units.equals("sec") )
            unittime_ms = 1 * 1000;
        else if ( this.reminder_units.equals("min") )
            unittime_ms = 1 * 1000 * 60;
        else if ( this.reminder_units.equals("hour") )
            unittime_ms = 1 * 1000 * 60 * 60;
        else if ( this.reminder_units.equals("day") )
            unittime_ms = 1 * 1000 * 60 * 60 * 24;
        else if ( this.reminder_units.equals("week") )
            unittime_ms = 1 * 1000 * 60 * 60 * 24 * 7;
        else if ( this.reminder_units.equals("month") )
            unittime_ms = 1L * 1000 * 60 * 60 * 24 * 30;
        else if ( this.reminder_units.equals("year") )
            unittime_ms = 1L * 1000 * 60 * 60 * 24 * 365;
        else
        {
            throw new java.lang.AssertionError("calc_reminderMs error: reminder_units unknown: " + this.reminder_units);
        }

        // For example, 3 with "day" gives 3 × 86,400,000 = 259,200,000 ms.
        ms_diff = unittime_ms * numunits;

        return ms_diff;
    }

    long calc_reminderNextIntervalMs()
    {
        // Repeats at half the reminder span, but never more often than once a minute. A 3-day span
        // gives 129,600,000 ms, and a 1-minute span gives 30,000, raised to 60,000.
        return Math.max(calc_reminderOverdueMs() / 2, ObjectReminderTimerHelper.DEF_Timer_DefaultNextIntervalMinMs);
    }

    public void loadReminderOptionsFromView(View view)
    {
        CheckBox engcb = (CheckBox)view.findViewById(R.id.checkBox_reminder_engaged);
        // Each widget is optional; a field whose view is absent keeps its current value. Lengths
        // parse with 0 as the default.
        if (engcb != null)
            set_isengaged(engcb.isChecked());

        EditText edit_reminder = (EditText)view.findViewById(R.id.edit_reminder_length);
        if (edit_reminder != null)
            set_reminder_length(CbUtils.convertStringValToInt(edit_reminder.getText().toString(), 0));

        EditText edit_overdue = (EditText)view.findViewById(R.id.edit_overdue_length);
        if (edit_overdue != null)
            set_overdue_length(CbUtils.convertStringValToInt(edit_overdue.getText().toString(), 0));

        Spinner spinner_units = (Spinner)view.findViewById(R.id.spinner_reminder_units);
        if (spinner_units != null)
            set_reminder_units(CbUtils.convert_ArrayPositionToValue(spinner_units.getSelectedItemPosition(),
                    emanager.get_rstringarray(R.array.lasttime_spinner_reminder_units_choicevalues),
                    get_rstring(R.string.lastTimeReminderUnits_Default)));


    }

    /**
     * The reverse of loadReminderOptionsFromView, using the same widget ids and choice array, so
     * the two must change together.
     */
    public void setViewFieldsFromReminderOptions(View view)
    {
        CheckBox engcb = (CheckBox)view.findViewById(R.id.checkBox_reminder_engaged);
        if (engcb != null)
            engcb.setChecked(this.get_isengaged());

        EditText edit_reminder = (EditText)view.findViewById(R.id.edit_reminder_length);
        if (edit_reminder != null)
            edit_reminder.setText(CbUtils.convertLongValToString(this.get_reminder_length(), 0, ""));

        EditText edit_overdue = (EditText)view.findViewById(R.id.edit_overdue_length);
        if (edit_overdue != null)
            edit_overdue.setText(CbUtils.convertLongValToString(this.get_overdue_length(), 0, ""));

        Spinner spinner_units = (Spinner)view.findViewById(R.id.spinner_reminder_units);
        if (spinner_units != null)
            spinner_units.setSelection(CbUtils.convert_ArrayValueToPosition(this.get_reminder_units(),
                    emanager.get_rstringarray(R.array.lasttime_spinner_reminder_units_choicevalues),
                    get_rstring(R.string.lastTimeReminderUnits_Default)));
    }


    public void updateSetCreateDestroy(String timername, boolean checkLastReminderTime)
    {

        long usetime = this.get_lasttime_fallback();

        // With reminders off, no positive length, or no base time, there is nothing to schedule.
        if (!is_reminderOverdueEngaged() || usetime == 0)
        {
            // reminder timer has been disabled (or is irrelevant), destroy this timer if it exists, and return
            destoryTimer();
            return;
        }

        createTimerIfNeeded();
        set_vals(true, true,0, 0);

        // since we can be called multiple times by conditions that could be repeated multiple times, we need to see if
        // we have a lastReminderTime that is greater than our usetime (which would mean we've only now issued a
        // reminder after the existing lasttime that we have).  if we have, we don't need to re-notify the user (since he
        // is already aware of existing reminder period).  it would be annoying (and incorrect) if each time the
        // user re-calcs this entry's data values we issue a reminder that reminds him that it's overdue.
        // we check this because we need to fail here if lastReminderTime > usetime.


        if (this.get_lastReminderTime() == -1 ||
            (checkLastReminderTime && get_lastReminderTime() > usetime))
        {
            destoryTimer();
            return;
        }

        long reminderTime = this.calcReminderDate_first();
        reminderTime = this.calcReminderDate_next();

        long overdueTime = this.calcOverdueDate();
        String nicetimeleftstr = "";
        String reminderinfo = "";

        int detaillevels = emanager.get_prefhelperl().get_option_temporal_detailcount();
        int granularitylevel = emanager.get_current_granularity_level_asnicetimelevel();



        // When the next reminder falls after the overdue date, the message shows the gap. For
        // example, a reminder 2 days past due reads "name: overdue by at least 2 days", with the
        // exact wording coming from calcNiceTimeStringLeft.
        if (reminderTime > overdueTime && overdueTime > 0)
        {
            nicetimeleftstr = ETimerManager.calcNiceTimeStringLeft(reminderTime, overdueTime, "", "", detaillevels, granularitylevel, false, 1, true, "", "", false);

            if (nicetimeleftstr.equals(""))
            {
                reminderinfo = timername + ": overdue";
            }
            else
            {
                reminderinfo = timername + ": overdue by at least " + nicetimeleftstr;
            }

        }
        else
        {
            // Without an explicit last time, the message says the entry was never done instead of
            // timing from the edited timestamp.
            if (get_lasttime() == 0)
                nicetimeleftstr = "Not yet performed";
            else
                nicetimeleftstr = ETimerManager.calcNiceTimeStringLeft(reminderTime, get_lasttime_fallback(), "", "ago", detaillevels, granularitylevel, false, 1, true, "soon", "recently", false);

            reminderinfo = timername + ": " + nicetimeleftstr;

        }

        set_messages(reminderinfo);
        // The message is set before the time is scheduled, so the timer fires with this text.
        scheduleNextReminder(reminderTime);

    }

}
