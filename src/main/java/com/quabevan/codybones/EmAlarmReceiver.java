package com.quabevan.codybones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The shared alarm receiver. An alarm names the data file and the entry it is for: the receiver
 * makes the app's manager, loads that file and, for a list manager, lets the entry's due timers
 * fire (a reminder posts its notification, opening get_MainActivityClass()); then saves.
 */
public class EmAlarmReceiver extends BroadcastReceiver {

    //the activity a notification opens
    public Class get_MainActivityClass() {
        return CodyBonesMainActivityL.class;
    }

    public EntryManager makeEntryManager() {
        return new EntryManagerL();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String datafile = intent.getStringExtra(context.getString(R.string.bundleVarname_cbDataFileName));
        // An alarm without a file name uses the program's default data file.
        if (datafile == null) datafile = context.getString(R.string.program_datafilename);
        String entryguid = intent.getStringExtra(context.getString(R.string.bundleVarname_cbGotoEntryGuid));
        EntryManager.logMessage("Alarm for " + entryguid + " in " + datafile + ": " + intent.getStringExtra(context.getString(R.string.bundleVarname_cbAlarmMessage)));

        EntryManager emanager = makeEntryManager();
        // No activity or views: the manager runs as a non-main app.
        emanager.init(null, "EmAlarmReceiver", null, null, context, datafile, false);
        emanager.postInit();
        // A full load, not a merge: this manager has no live data.
        emanager.loadDataFromDefaultFile(false);
        if ((emanager instanceof EntryManagerL) && entryguid != null) {
            EntryManagerL emanagerl = (EntryManagerL) emanager;
            // The receiver's subclass decides which activity notifications open and which receiver
            // later alarms reach.
            emanagerl.set_MainActivityClass(get_MainActivityClass());
            emanagerl.set_AlarmReceiverClass(getClass());
            emanagerl.handleOfflineAlarm(entryguid);
        }
        // The file is written only if handling the alarm changed the data.
        emanager.saveDataToDefaultFile_ifDirty();
    }
}
