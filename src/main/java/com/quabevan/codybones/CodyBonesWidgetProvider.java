/*
 * Drives a home-screen list widget. onUpdate builds a new RemoteViews for each widget id and wires
 * the title, list and add button to PendingIntents. It then styles the views from that widget's
 * own preference file and pushes them through AppWidgetManager. Taps come back as broadcasts to
 * the concrete provider class, and onReceive turns list-item and add clicks into activity intents
 * for the main app class that a subclass supplies. Removing a widget empties and deletes its
 * preference file, and subclasses extend the flow through the get_ class hooks and the empty
 * loadWidgetOptions, customizeWidgetLayout and appUpdateWidget steps.
 */
package com.quabevan.codybones;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.util.Map;

public abstract class CodyBonesWidgetProvider extends AppWidgetProvider {
	
	/**
	 * Built while the base class's fields are initialised, by calling the abstract factory, so a
	 * subclass override runs before the subclass's own fields are set and must not rely on them.
	 * setRemoteViewBackground later points this one helper at the preference file of whichever
	 * widget it is drawing.
	 */
	CodyBonesPreferenceHelper prefhelper = makePreferenceHelper();
	public abstract CodyBonesPreferenceHelper makePreferenceHelper();

	/**
	 * onReceive matches these action strings. ListClick and Add are set on the broadcasts that the
	 * list template and the add button send back to this provider class.
	 */
	public static final String DEF_WidgetProviderAction_ListClick = "com.quabevan.codybones.listclick";
	public static final String DEF_WidgetProviderAction_Add = "com.quabevan.codybones.add";
	/**
	 * Used only as the cbAction extra value in handleLaunchApp, not matched in onReceive.
	 */
	public static final String DEF_WidgetProviderAction_Launch = "com.quabevan.codybones.LAUNCH";

	/**
	 * List-click and add broadcasts target this class, so they reach the concrete provider
	 * registered for the widget.
	 */
	public Class get_WidgetClass() {return(this.getClass());}; // note: the most derived (as per the overriding) is what we want

	public Class get_WidgetClass_Configurator() {return(CodyBonesWidgetPreferenceActivity.class);};
	public Class get_WidgetClass_RemoteViewService() {return(CodyBonesRemoteViewService.class);}; 

	public Class get_MainAppClass() {
		// subclasses supply the main activity; the base provider has none
		EntryManager.logMessage("in widgetprovider - In non-derived based get_MainAppClass returning null.");
		return(null);
	}
	public int get_widgetLayoutId() {
		return(R.layout.codybones_widget);
	}
	/**
	 * Read from a boolean resource on each update, so the add button's visibility follows the
	 * resource and not any per-widget preference.
	 */
	public boolean get_showAddButton(Context context) {
		return(context.getResources().getBoolean(R.bool.program_flag_show_widgetAddButton));
	}
	/**
	 * Setting the data to a URI with the widget id appended makes intents for different widgets
	 * unequal under Intent.filterEquals. FLAG_UPDATE_CURRENT then cannot merge them, so each
	 * PendingIntent keeps its own widget id extra.
	 */
	public static void putExtraWidgetIdAndUniqueifyIntent(Intent intent,
	                                               int widgetId) {
	    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
	    // Make the Intent unique
	    intent.setData(ContentUris.withAppendedId(Uri.EMPTY, widgetId));
	  }
	
	
	public EntryManager makeEntryManager() {  return(null);}

	public void onEnabled(Context context) {
		super.onEnabled(context);
	}


	
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}
	
	/**
	 * Each removed id has its preference keys cleared and its backing XML file removed from disk.
	 */
	public void onDeleted(Context context,int []wids) {
		super.onDeleted(context,wids);
		EntryManager.logMessage("in widgetprovider - In onDeleted of widget.");
		// an onDeleted widget call may have multiple widgetids in it
		for (int widgetId:wids) {
			deletePreferencesForWidget(context,widgetId);
		}
	}

	/**
	 * A list click or an add click returns without calling super, so the framework's own dispatch
	 * never sees these actions. A preference-change broadcast goes to its hook, then falls through
	 * to the add check and on to super.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (intent.getAction().equals(DEF_WidgetProviderAction_ListClick)) {
			dealwithListClickAction(context, intent);
			return;
		} else
			if (intent.getAction().equals(context.getResources().getString(R.string.intentActionName_widgetPreferenceChange))) {
				dealWithPreferencesChange(context, intent);
			}
		
		if (intent.getAction().equals(DEF_WidgetProviderAction_Add)) {
			dealwithListAddClickAction(context, intent);
			return;
		}
		
		intent.getAction();
		
		// Standard widget broadcasts reach onUpdate, onDeleted, onEnabled and onDisabled through
		// the superclass dispatch.
		super.onReceive(context, intent);
	}
	
	/**
	 * Left empty here; subclasses can override it to react to the preference-change broadcast that
	 * onReceive routes to it.
	 */
	public void dealWithPreferencesChange(Context context, Intent intent) {
		
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// rebuild and push the view of every widget id passed in
	    for (int widgetId : appWidgetIds) {
	    	hasPreferences(context, widgetId) ;

	    	// A new RemoteViews per id, so settings from one widget never carry over into another.
	    	RemoteViews rvs = new RemoteViews(context.getPackageName(),
	    			get_widgetLayoutId());

	    	// The order matters. Option loading and layout customisation run before the wiring and
	    	// styling so that subclass changes land in the same RemoteViews. The views are pushed
	    	// before the list is told its data changed, and appUpdateWidget runs last.
	    	loadWidgetOptions(widgetId);
	    	
	        customizeWidgetLayout(context, appWidgetManager, widgetId, rvs);
	        setupWidgetViewOnUpdate(context, appWidgetManager, widgetId, rvs);
	        setRemoteViewBackground(context,rvs,widgetId);
			pushWidgetUpdate(context,rvs,widgetId);
			// Triggers onDataSetChanged on this widget's list factory, so the rows are fetched
			// again and not only the outer layout.
			notifyWidgetManagerToCheckForViewDataChange(context,appWidgetManager,widgetId);
			appUpdateWidget(context,rvs,widgetId);
			
	    }
	    super.onUpdate(context, appWidgetManager, appWidgetIds);
	  }
	
	/**
	 * The add button is hidden with GONE when the resource flag is off, and in that case no click
	 * intent is attached to it.
	 */
	public void setupWidgetViewOnUpdate(Context context,
			AppWidgetManager appWidgetManager, int widgetId, RemoteViews rvs) {
		// attach the listview (and remote view service to feed items to it)
		
		setupWidgetViewOnUpdate_WireListView(context,appWidgetManager,widgetId,rvs);
		
		setupWidgetViewOnUpdate_WireConfigurationButton(context,appWidgetManager,widgetId,rvs);
	    if (get_showAddButton(context)) {
	    	rvs.setViewVisibility(R.id.button_addFromWidget, View.VISIBLE);
	    	setupWidgetViewOnUpdate_WireAddButton(context,appWidgetManager,widgetId,rvs);
	    } else {
	    	rvs.setViewVisibility(R.id.button_addFromWidget, View.GONE);
	    }
		
	}


	// UPDATING WIDGET ROUTINES

	public void setupWidgetViewOnUpdate_WireConfigurationButton(
			Context context, AppWidgetManager appWidgetManager,
			int widgetId, RemoteViews rvs) {
		   // Set up the intent that starts the configurator activity, to configure the widget
		   Intent configIntent = new Intent().setClass(context, get_WidgetClass_Configurator());
		    EntryManager.logMessage("In widgetprovider registering config call back with appWidgetId = "+Integer.toString(widgetId));
		   configIntent.setAction("config");
		   configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		   configIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		   putExtraWidgetIdAndUniqueifyIntent(configIntent,widgetId);
		   // Using the widget id as the request code, together with the unique data, gives each
		   // widget its own PendingIntent, so each configurator launch carries its own id.
		   PendingIntent configPendingIntent = PendingIntent.getActivity(context, widgetId, configIntent,
		     PendingIntent.FLAG_UPDATE_CURRENT);
		   // The title and the click-to-configure prompt both open the configurator;
		   // setRemoteViewBackground decides which of the two is visible.
		   rvs.setOnClickPendingIntent(R.id.textView_Titlebar, configPendingIntent); 
		   rvs.setOnClickPendingIntent(R.id.textView_ClickToConfigure, configPendingIntent); 
		
	}
	
	/**
	 * The adapter intent carries the widget id so the service can serve that widget's rows. When
	 * the entry-manager resource flag is false, neither the adapter nor the row click template is
	 * set.
	 */
	public void setupWidgetViewOnUpdate_WireListView(Context context,
			AppWidgetManager appWidgetManager, int widgetId, RemoteViews rvs) {
		 Intent intent = new Intent(context, get_WidgetClass_RemoteViewService());
		 putExtraWidgetIdAndUniqueifyIntent(intent,widgetId);
		 if (context.getResources().getBoolean(R.bool.program_flag_use_entrymanager)) {
			 rvs.setRemoteAdapter(CbUtils.getWidgetListViewResourceIdIfAppropriate(context), intent);
			 setupWidgetViewOnUpdate_WireListViewClick(context,appWidgetManager,widgetId,rvs);
		 }
		
	}
	
	/**
	 * One broadcast template serves the whole list. Each row merges its own extras into it through
	 * a fill-in intent, and that is how the entry and section extras read in
	 * dealwithListClickAction arrive.
	 */
	public void setupWidgetViewOnUpdate_WireListViewClick(Context context,
			AppWidgetManager appWidgetManager, int widgetId, RemoteViews rvs) {
		// Set up the intent that is broadcast when a listview item is clicked
		Intent listClickIntent = new Intent(context, get_WidgetClass());
		listClickIntent. setAction(DEF_WidgetProviderAction_ListClick);
		
		putExtraWidgetIdAndUniqueifyIntent(listClickIntent,widgetId);
		
		PendingIntent listClickPendingIntent = PendingIntent
		  .getBroadcast(context, 0,listClickIntent,
		    PendingIntent.FLAG_UPDATE_CURRENT);
		rvs.setPendingIntentTemplate(CbUtils.getWidgetListViewResourceIdIfAppropriate(context), listClickPendingIntent);		
	}

	/**
	 * Add clicks come back to this provider as a broadcast rather than going straight to an
	 * activity, so onReceive can build the main-app intent through get_MainAppClass.
	 */
	public void setupWidgetViewOnUpdate_WireAddButton(Context context,
			AppWidgetManager appWidgetManager, int widgetId, RemoteViews rvs) {
		
		Intent localintent = new Intent(context, get_WidgetClass());
		localintent.setAction(DEF_WidgetProviderAction_Add);
		putExtraWidgetIdAndUniqueifyIntent(localintent,widgetId);
		PendingIntent localPendingIntent = PendingIntent
		  .getBroadcast(context, 0, localintent,
		    PendingIntent.FLAG_UPDATE_CURRENT);
		  rvs.setOnClickPendingIntent(R.id.button_addFromWidget, localPendingIntent); 		
		
	}
	public void loadWidgetOptions(int widgetId) {
		; // endpoint override that bones can do additional widget option loading
	}
	
	/**
	 * Empty hook that runs after loadWidgetOptions and before the wiring, letting a subclass
	 * change the new RemoteViews first.
	 */
	public void customizeWidgetLayout(Context context,
			AppWidgetManager appWidgetManager, int widgetId, RemoteViews rvs) {
		;
	}
	
	/**
	 * Replaces the whole view shown for one id. onUpdate calls it only after all wiring and
	 * styling, so none of those settings is lost.
	 */
	public void pushWidgetUpdate(Context context,
			RemoteViews rvs, int widgetId) {
		AppWidgetManager.getInstance(context).updateAppWidget(widgetId, rvs);
		
	}

	
	/**
	 * Turns a list-row broadcast into a start of the main activity in goto mode. The entry guid,
	 * section guid, section label and popup flag are copied only when the row's fill-in intent
	 * supplied them. FLAG_ACTIVITY_NEW_TASK is needed because a receiver context has no activity
	 * task. CLEAR_TOP with SINGLE_TOP lets an existing instance receive the intent instead of
	 * stacking a new one.
	 */
	public void dealwithListClickAction(Context context, Intent intent) {
	    int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
	    
	    String gid = intent.getStringExtra(context.getString(R.string.widgetExtraVarname_EntryGuid));
	    
	    widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    
	    
	    Intent mainActivityintent = new Intent(context, get_MainAppClass());
	    
	    
	    mainActivityintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    mainActivityintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    mainActivityintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    
	    mainActivityintent.putExtra(context.getString(R.string.bundleVarname_cbAction), "goto");
	    mainActivityintent.putExtra(context.getString(R.string.bundleVarname_cbIntentCause),context.getString(R.string.bundleVarval_cbIntentCause_WidgetEntryItemClick));
        mainActivityintent.putExtra(context.getString(R.string.bundleVarname_cbOnStartAction), context.getString(R.string.bundleVarval_cbOnStartAction_GotoEntry));
        
        if (intent.hasExtra(context.getString(R.string.widgetExtraVarname_EntryGuid)))
			mainActivityintent.putExtra(context.getString(R.string.bundleVarname_cbGotoEntryGuid),gid);
        if (intent.hasExtra(context.getString(R.string.widgetExtraVarname_SectionGuid))) 
        	mainActivityintent.putExtra(context.getString(R.string.bundleVarname_cbGotoSectionGuid),intent.getStringExtra(context.getString(R.string.widgetExtraVarname_SectionGuid)));
        if (intent.hasExtra(context.getString(R.string.widgetExtraVarname_SectionLabel))) 
        	mainActivityintent.putExtra(context.getString(R.string.bundleVarname_cbGotoSectionLabel),intent.getStringExtra(context.getString(R.string.widgetExtraVarname_SectionLabel)));
        // The popup flag is copied as a boolean under the same key name it arrived with.
        if (intent.hasExtra(context.getString(R.string.widgetExtraVarname_wantsRemoteViewPopup))) 
        	mainActivityintent.putExtra(context.getString(R.string.widgetExtraVarname_wantsRemoteViewPopup), (intent.getBooleanExtra(context.getString(R.string.widgetExtraVarname_wantsRemoteViewPopup), false)));
        
	    context.startActivity(mainActivityintent);
	}
	
	/**
	 * Uses the same launch flags and cause extras as a list click, but sets cbAction to add and
	 * copies no entry or section extras.
	 */
	public void dealwithListAddClickAction(Context context, Intent intent) {
	    int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		
	    widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    
	    
	    Intent mainActivityintent = new Intent(context, get_MainAppClass());
	    
	    
	    mainActivityintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    mainActivityintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    mainActivityintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    
	    mainActivityintent.putExtra(context.getString(R.string.bundleVarname_cbIntentCause),context.getString(R.string.bundleVarval_cbIntentCause_WidgetEntryItemClick));
	    mainActivityintent.putExtra(context.getString(R.string.bundleVarname_cbOnStartAction), context.getString(R.string.bundleVarval_cbOnStartAction_GotoEntry));
	    
	    mainActivityintent.putExtra(context.getString(R.string.bundleVarname_cbAction), "add");
	    
	    context.startActivity(mainActivityintent);
	}

	
	public void notifyWidgetManagerToCheckForViewDataChange(Context context,
			AppWidgetManager appWidgetManager, int widgetId) {
		 // Uses the same list view id that the adapter and click template were bound to.
		 appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, CbUtils.getWidgetListViewResourceIdIfAppropriate(context));
	}
	/**
	 * Each widget has its own private preference file, mode 0 being MODE_PRIVATE, named by CbUtils
	 * from the widget id.
	 */
	public SharedPreferences get_SharedPreferencesForWidget(Context context,int widgetId) {
		String prefFileName = CbUtils.calc_WidgetPrefFileName(widgetId);
		SharedPreferences settings = context.getSharedPreferences(prefFileName, 0);
		return(settings);
	}
	/**
	 * Works in two stages: it removes and commits every key, then deletes the backing file. The
	 * file path is built as the shared_prefs folder beside the app's files directory plus the
	 * preference file name and .xml.
	 */
	public void deletePreferencesForWidget(Context context,int widgetId) {
	
		SharedPreferences settings = get_SharedPreferencesForWidget(context,widgetId);
		SharedPreferences.Editor editor = settings.edit();
		Map<String, ?> prefs =  settings.getAll();
		for (Map.Entry<String, ?> entry : prefs.entrySet()) {
			editor.remove(entry.getKey());
		}
		// commit writes synchronously, so the emptied file is on disk before it is deleted below.
		editor.commit();
		
		 // try to actually delete the prefs file at this point, so we don't wind up with dead files after widget removal
		String prefFileName = CbUtils.calc_WidgetPrefFileName(widgetId);
		// Get the app's shared preferences directory ref
		String sharedPrefsPathName = context.getFilesDir().getParent() +
		        File.separator + "shared_prefs"; 
		String fullPrefsFilePathName = sharedPrefsPathName + File.separator
		        + prefFileName + ".xml";
		File f;
		try {
		    f = new File(fullPrefsFilePathName);
			if (f.exists()) {
				f.delete();
			    EntryManager.logDebug("Deleted widget preference file: '"+fullPrefsFilePathName+".");
			}
		}
		catch (Exception e) {
		    // A failed deletion is only logged; the keys were already removed, so the widget's
		    // settings read as empty either way.
		    EntryManager.logError("Error while trying to delete widget preference file: '"+fullPrefsFilePathName+".");
		}
		
		EntryManager.logMessage("in widgetprovider - in delete prefs of #"+Integer.toString(widgetId));
	}
	
	/**
	 * A widget counts as configured once its file holds the root-guid option key; the value stored
	 * under it is not checked.
	 */
	public boolean hasPreferences(Context context,int widgetId) {
		SharedPreferences settings = get_SharedPreferencesForWidget(context,widgetId);
		return(settings.contains(context.getResources().getString(R.string.option_widget_root_guidstr)));
	}

	/**
	 * Loads this widget's preferences into the shared helper and applies them. The outer layout
	 * gets the border drawable or resource 0, and the inner layout gets the custom colour or 0,
	 * which is fully transparent. Turning an option off therefore also clears an earlier setting.
	 */
	public void setRemoteViewBackground(Context context, RemoteViews rvs, int widgetId) {
		prefhelper.init(context);
		prefhelper.set_prefFileName(CbUtils.calc_WidgetPrefFileName(widgetId));
		prefhelper.loadFromPreferences();
		if ( prefhelper.get_option_widget_custom_border()) {
	        rvs.setInt(R.id.layout_main1, "setBackgroundResource", R.drawable.backgroundshape_border);
		}else {
	        rvs.setInt(R.id.layout_main1, "setBackgroundResource", 0);
		}
		if ( prefhelper.get_option_widget_custom_background() ){
			int cval = prefhelper.get_option_widget_custom_background_colorval();
	        rvs.setInt(R.id.layout_main2, "setBackgroundColor", cval);
		} else {
	        rvs.setInt(R.id.layout_main2, "setBackgroundColor", 0);
		}
		// hide or show the title as indicated
		String title = prefhelper.get_option_widget_title();
		// Titles shorter than two characters hide the title bar and show the configure prompt
		// instead. For example, "A" is hidden, while "AB" is shown as "AB " and underlined.
		if ( title.length()<2 ) {
			rvs.setViewVisibility(R.id.textView_Titlebar, View.GONE);
			rvs.setViewVisibility(R.id.textView_ClickToConfigure, View.VISIBLE);
		} else {
			rvs.setViewVisibility(R.id.textView_Titlebar, View.VISIBLE);
			rvs.setTextViewText(R.id.textView_Titlebar, title+" ");
			// setPaintFlags replaces the flags rather than adding to them, so only anti-aliasing
			// and underline stay on.
			rvs.setInt(R.id.textView_Titlebar, "setPaintFlags", Paint.ANTI_ALIAS_FLAG | Paint.UNDERLINE_TEXT_FLAG);
			rvs.setViewVisibility(R.id.textView_ClickToConfigure, View.GONE);
		}
	}
	
    /**
     * Empty hook that runs last in each onUpdate pass, after the view has been pushed and the list
     * notified.
     */
    public void appUpdateWidget(Context context, RemoteViews rvs, int widgetId) {
    }

	/**
	 * Starts the main app class with the launch action constant as cbAction and no entry data.
	 */
	public void handleLaunchApp(Context context, Intent intentdata) {
		
		Intent mainActivityintent = new Intent(context, get_MainAppClass());
	    mainActivityintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    mainActivityintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    mainActivityintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    
	    mainActivityintent.putExtra(context.getResources().getString(R.string.bundleVarname_cbAction), DEF_WidgetProviderAction_Launch);
	    context.startActivity(mainActivityintent);
		
	}
	
}
