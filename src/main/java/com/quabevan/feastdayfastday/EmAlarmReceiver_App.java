package com.quabevan.feastdayfastday;

import com.quabevan.codybones.EmAlarmReceiver;
import com.quabevan.codybones.EntryManager;

//boilerplate subclass of EmAlarmReceiver
public class EmAlarmReceiver_App extends EmAlarmReceiver {

    //connection to our app's MainActivity
    public Class get_MainActivityClass() {
        // Tells the shared alarm receiver which activity class belongs to this app.
        return MainActivity_App.class;
    }

    //connection to our app's EntryManager
    public EntryManager makeEntryManager() {
        // Each call builds a fresh manager rather than reusing one.
        return new EntryManager_App();
    }

}
