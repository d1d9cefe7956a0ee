/*
 * Gives one widget its own options screen. The widget id read in onCreate does two jobs: it picks
 * the preference file the screen edits, and in finish it picks the provider that is told to
 * refresh.
 */
package com.quabevan.codybones;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The widget configure activity: edits the widget's own preference file, answers RESULT_OK with
 * the widget id and has the widget redrawn when it closes. Started without a widget id it edits
 * the app's default preferences.
 */
public class CodyBonesWidgetPreferenceActivity extends PreferenceActivity {
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // The file name must be set before addPreferencesFromResource, so the screen reads and
            // writes the widget's own file.
            getPreferenceManager().setSharedPreferencesName(CbUtils.calc_WidgetPrefFileName(widgetId));
            addPreferencesFromResource(R.xml.preferences_widget);
        }
        // The result is set at once, so leaving with the back button still returns RESULT_OK and
        // the host keeps the new widget.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
    }

    @Override
    public void finish() {
        // With no id, or with a widget the manager no longer knows (null info), no broadcasts are
        // sent.
        AppWidgetProviderInfo info = (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) ? null
                : AppWidgetManager.getInstance(this).getAppWidgetInfo(widgetId);
        if (info != null) {
            Intent changed = new Intent(getString(R.string.intentActionName_widgetPreferenceChange));
            changed.setComponent(info.provider);
            changed.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            sendBroadcast(changed);
            // The custom change broadcast goes first, then a standard update limited to this one
            // widget id; both are made explicit to the widget's provider.
            Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            update.setComponent(info.provider);
            update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
            sendBroadcast(update);
        }
        super.finish();
    }
}
