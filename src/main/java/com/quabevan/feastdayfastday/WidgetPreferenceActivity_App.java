package com.quabevan.feastdayfastday;

import android.os.Bundle;

import com.quabevan.codybones.CodyBonesWidgetPreferenceActivity;

/**
 * FeastDayFastDay's settings: the widget options (for a widget) followed by the app's own options.
 */
public class WidgetPreferenceActivity_App extends CodyBonesWidgetPreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so these options follow the widget options the class comment
        // describes.
        addPreferencesFromResource(R.xml.preferences_app);
    }
}
