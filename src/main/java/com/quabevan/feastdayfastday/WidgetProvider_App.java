/*
 * Drives a home-screen widget. It hands the CodyBones base provider the app's own classes and
 * keeps a repeating 15-second alarm that rebroadcasts a fast-update action to this provider. On
 * each update it rebuilds an EntryManager_App from the widget's data and preferences, advances
 * that state by the clock and renders it. onReceive routes the fast-update action back into
 * onUpdate, which re-arms the alarm, so the cycle runs until onDisabled cancels it. Clicks on the
 * mode area broadcast back here and either open the main activity with a mode-advance instruction
 * or go to handleLaunchApp.
 */
package com.quabevan.feastdayfastday;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.quabevan.codybones.CbUtils;
import com.quabevan.codybones.CodyBonesPreferenceHelper;
import com.quabevan.codybones.CodyBonesWidgetProvider;
import com.quabevan.codybones.EntryManager;

import java.util.Calendar;

public class WidgetProvider_App extends CodyBonesWidgetProvider
{
	public static final String DEF_WidgetProviderAction_FastUpdate = "com.quabevan.codybones.APPWIDGET_FASTUPDATE";
	public static final String DEF_WidgetProviderAction_ModeAdvanceClick = "com.quabevan.codybones.MODEADVANCECLICK";
	
	/**
	 * Used both as the delay before the first alarm and as the repeat interval, so an alarm armed
	 * at time t fires at t+15000, t+30000 and so on.
	 */
	int DEF_FASTUPDATE_FREQUENCY_MS = 15000;
	/**
	 * Set only by makeEmanagerIfNull; setupWidgetViewOnUpdate and the click wiring dereference it,
	 * so they depend on that call having run first.
	 */
	EntryManager_App emanager=null;

	
	@Override
	public Class get_WidgetClass_Configurator() { return WidgetPreferenceActivity_App.class; }
	
	@Override
	public Class get_WidgetClass_RemoteViewService()
	{ 	
		return RemoteViewsService_App.class; 
	}
	
	@Override
	public Class get_MainAppClass() 
	{ 
		return MainActivity_App.class; 
	}


	/////////////////
	@Override
	public CodyBonesPreferenceHelper makePreferenceHelper()
	{
		CodyBonesPreferenceHelper prefhelp = new PreferenceHelper_App();
		
		return prefhelp;
	}
	

	@Override
	public EntryManager makeEntryManager()
	{
		// The cast in makeEmanagerIfNull relies on this returning an EntryManager_App.
		EntryManager emanager = new EntryManager_App();
		
		return emanager;
	}

	
	/////////////////
	private PendingIntent createAlarmTimerTriggerIntent(Context context)
	{
		Intent intent = new Intent(context, this.get_WidgetClass());
		
		intent.setAction(WidgetProvider_App.DEF_WidgetProviderAction_FastUpdate);
		
		// Request code 0 and the fixed action make every call yield an equal PendingIntent. That
		// lets onDisabled cancel the alarm armed here, and it lets a later setRepeating replace
		// the pending alarm instead of adding a second one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		return pendingIntent;
	}


	/////////////////
	public void doCreateAlarmManager(Context context)
	{
		
		//alarm manager that triggers the periodic fast update
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		//first trigger one interval from now
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.MILLISECOND, DEF_FASTUPDATE_FREQUENCY_MS);

		//then repeat at the same interval
		alarmManager.setRepeating
		(
			AlarmManager.RTC
			, calendar.getTimeInMillis()
			, DEF_FASTUPDATE_FREQUENCY_MS
			, createAlarmTimerTriggerIntent(context)
		);
	}
	
	/////////////////
	@Override
	public void onEnabled(Context context) 
	{
		super.onEnabled(context);

		// Arms the repeating fast-update alarm when the first instance of the widget is placed.
		doCreateAlarmManager(context);
		
	}
	
	@Override
	public void onDisabled(Context context) 
	{
		super.onDisabled(context);
		
		//We cancel the alarm:
		((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(createAlarmTimerTriggerIntent(context));
	}

	
	/////////////////
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		// Re-arming on every update, including the ones started by the alarm itself, replaces the
		// pending alarm, so the next fire is again a full interval away.
		doCreateAlarmManager(context);
		
	}

	

	@Override
	public void setupWidgetViewOnUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews widgetView) 
	{
		super.setupWidgetViewOnUpdate(context, appWidgetManager, appWidgetId, widgetView);
		
		// The entry manager must exist before the model calls below and before the click wiring,
		// which reads its preference helper.
		this.makeEmanagerIfNull(appWidgetId, context);

		//model piece
		emanager.get_feasfastthelper().checkTimeAndAdvance(false);
		// The clock check runs first so the view is drawn from the state after any due advance.
		emanager.get_feasfastthelper().updateView_widget(widgetView, true);

		//control piece
		this.setupWidgetViewOnUpdate_WireModeClick(context, appWidgetManager, appWidgetId, widgetView);
	}

	
	public void setupWidgetViewOnUpdate_WireModeClick(Context context, AppWidgetManager appWidgetManager, int appWidgetId
		, RemoteViews widgetView)
	{
		Intent intentForModeToAdvance = new Intent(context, this.get_WidgetClass());
		intentForModeToAdvance.setAction(DEF_WidgetProviderAction_ModeAdvanceClick);

		Intent intentForLaunching = new Intent(context, this.get_WidgetClass());
		intentForLaunching.setAction("com.quabevan.codybones.LAUNCH");
		
		// Both requests use the widget id as their request code and differ by action, so each
		// widget instance and each click kind gets its own PendingIntent rather than overwriting
		// another's.
		PendingIntent pendingIntentForModeToAdvance = PendingIntent.getBroadcast(context, appWidgetId, intentForModeToAdvance, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent pendingIntentForLaunching = PendingIntent.getBroadcast(context, appWidgetId, intentForLaunching, PendingIntent.FLAG_UPDATE_CURRENT);
		
		//with the use_longclick option, only the mode label advances the mode and the rest of the mode area launches the app
		if(this.emanager.get_feasfastthelper().get_prefhelper().get_option_use_longclick()) {
			widgetView.setOnClickPendingIntent(R.id.layout_mode, pendingIntentForLaunching); 
			widgetView.setOnClickPendingIntent(R.id.textview_modelabel, pendingIntentForModeToAdvance); 
		}else{
			widgetView.setOnClickPendingIntent(R.id.textview_modelabel, pendingIntentForModeToAdvance); 
			widgetView.setOnClickPendingIntent(R.id.layout_mode, pendingIntentForModeToAdvance);
		}
	}
	
	/////////////////
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String actionHere = intent.getAction();

		// Mode-advance and launch actions come from the PendingIntents wired in
		// setupWidgetViewOnUpdate_WireModeClick; every other action, including the standard widget
		// broadcasts, goes to the base class.
		if (actionHere.equals(DEF_WidgetProviderAction_ModeAdvanceClick))
		{
			handleAdvanceMode(context, intent);
		}
		else if (actionHere.equals("com.quabevan.codybones.LAUNCH"))
		{
			this.handleLaunchApp(context, intent);

		}
		else if (actionHere.equals(DEF_WidgetProviderAction_FastUpdate))
		{
			ComponentName me = new ComponentName(context.getPackageName(), this.getClass().getName());
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context) ;
			// All instances of this provider are refreshed together, since the alarm intent
			// carries no widget id.
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(me);
			this.onUpdate(context, appWidgetManager, appWidgetIds);
			
		}
		else
		{
			super.onReceive(context, intent);
		}
		
	}
	
	public void handleAdvanceMode(Context context, Intent intentreceiveFromButton)
	{
		//launch the app with the instruction to move to the next mode
		Intent launchIntent = new Intent(context, this.get_MainAppClass()); 
		// NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TOP with
		// SINGLE_TOP reuses a running main activity, clearing activities above it, instead of
		// stacking a new one.
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		launchIntent.setAction(DEF_WidgetProviderAction_ModeAdvanceClick);
		// The action is also sent as an extra under a key read from resources, so the activity can
		// find the instruction in its bundle.
		launchIntent.putExtra(context.getResources().getString(R.string.bundleVarname_cbAction), DEF_WidgetProviderAction_ModeAdvanceClick);
		context.startActivity(launchIntent);
		
		return;
	}
	
	
	
	
	/////////////////
	public void handleAdvanceMode_OLD(Context context, Intent intent)
	{
		// Falls back to INVALID_APPWIDGET_ID when the intent carries no widget id extra.
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		
		this.makeEmanagerIfNull(appWidgetId, context);
		
		//perform the action
		if (this.emanager.get_feasfastthelper().userClicksModeAdvanceButton(false))
		{
			// Data is saved only when the advance call reports true.
			emanager.saveDataToDefaultFile();
		}
		
		// update the widget
		Intent iUpdate = new Intent(context, this.get_WidgetClass());
		// This standard update broadcast, limited to this one id, falls through onReceive to the
		// base class.
		iUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		iUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
		
		context.sendBroadcast(iUpdate);

	}

	//package-wide conv method
	void makeEmanagerIfNull(int appWidgetId, Context context)
	{
		if (this.emanager != null) 
		{ 
			this.emanager = null; 
		}
		
		//the entry manager is rebuilt on every call, so the else branch is never taken
		if (this.emanager == null)
		{
			this.emanager = (EntryManager_App) makeEntryManager();
			emanager.init(null, "WidgetProvider_App", null, null, context, context.getResources().getString(R.string.program_datafilename), false); 
			// Each widget id gets its own preference file name, set before data loading and
			// preference caching run.
			emanager.set_prefFileName(CbUtils.calc_WidgetPrefFileName(appWidgetId));
			this.emanager.set_WidgetProviderClass(this.get_WidgetClass());

			emanager.simpleWidgetSetupLoadData();
			emanager.cachePreferences(); //need to cache right now!
			
			
			emanager.postInit();
			
			
			emanager.get_feasfastthelper().preferencesChange();
		}
		else
		{
			emanager.loadDataFromDefaultFile(false);
		}
		
	}
	
	
}
