package com.quabevan.codybones;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

//
//
// ***********
// EntryObject_LastTime.java -- This code implements the "Last Time" 'tracker' as an object.
// This category helps you remember the last time something happened so your OCD
// won't take over.  
//
//
// ****************************************************************************************************
// ****************************************************************************************************
// ****************************************************************************************************
public class EntryObject_LastTime extends EntryObject
{	
	// system timer helpers
	ObjectUpdateTimerHelper update_timerhelper;
	ObjectReminderTimerHelper reminder_timerhelper;
	static String DEF_TimerTag_Update = "update";
	static int DEF_Timer_UpdateRateMs = 1 * 1000;	//update every 1 second to keep our time since count up to date
	static String DEF_TimerTag_Reminder = "reminder";
	
	
	// standard preferences
	public CodyBonesPreferenceHelper get_prefhelper(){return emanager.get_prefhelper();}
	ObjectReminderTimerHelper get_reminder_timerhelper(){return reminder_timerhelper;}
	
	String datehistorystring;	//list of dates, separated by \n
	String datelabelstring;	//a cached string value of our main component date label (the part before the optional " - ")
	String timesincestring;	//a cached string value of our secondary component of our label that shows the time since date (part after the optional " - ")
	
	//
	// constructor
	//
	public EntryObject_LastTime(EntryManagerL emgr)
	{
		super(emgr);
		
		set_lasttime(0);
		datehistorystring="";
		timesincestring = datelabelstring = "";
		updateTimerDetails();
	}
	@Override
	public EntryObject_LastTime makeNewEntryObject(EntryManagerL emgr) {return new EntryObject_LastTime(emgr);}

	
	//
	// date stuff
	// 
	public void set_datehistorystring(String val){this.datehistorystring=val;}
	public String get_datehistorystring(){return this.datehistorystring;}
	public String get_datehistorystring_as_jsonstring(){return get_datehistorystring();}
	public void set_datehistorystring_from_jsonstring(String val){set_datehistorystring(val);}
	
	static String dateformat_file = "MM/dd/yyyy - HH:mm:ss";
	static String dateformat_historyadd = "MM/dd/yyyy 'at' h:mm:ss a";
	static String dateformat_editparse[] = new String[] {
		 dateformat_historyadd
		, "MM/dd/yyyy 'at' h:mm a"
		, "MM/dd/yyyy"
		, "M/d/yyyy"
		, "MM/dd/yy"
		, "M/d/yy"
		, "MM/dd"
		, "M/d"
		};
	
	long internal_lasttime; //internal value
	
	public long get_lasttime(){return internal_lasttime;}
	/**
	 * A lasttime of 0 means "never happened"; in that case the entry's edit timestamp stands in,
	 * for example to seed the date picker with a sensible day.
	 */
	public long get_lasttime_fallback(){return internal_lasttime==0 ? get_timestamp_edited(): internal_lasttime;}
	/**
	 * Every write goes through here so the reminder helper always sees the same lasttime that this
	 * object stores.
	 */
	public void set_lasttime(long val)
	{
		//safely keep our internal value in sync so things are simple
		internal_lasttime = val;
		
		reminder_timerhelper.set_lasttime(val);
	}
	/**
	 * Returns true only when the value actually changed. With markModified set it also resets the
	 * last reminder time to 0, so reminders count from the new date instead of from an earlier
	 * reminder.
	 */
	public boolean set_lasttime(long val, boolean markModified){
		if (this.get_lasttime()	!= val) { // write only if changed
			set_lasttime(val);
			if (markModified){
				updateTimestamp_Modified_Data();
				//focus of this entry changed so obviously restart reminder
				reminder_timerhelper.set_lastReminderTime(0);
			}
			return true;
		} else {
			return false;
		}
	}
	
	public long calcDurationOverdue(long now){
		return reminder_timerhelper.calcDurationOverdue(now);
	}
	

	//
	//
	//	main layout view
	//
	//
	@Override
	public View buildLayoutView(Context context) 
	{
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View view = layoutInflater.inflate(R.layout.fragment_entry_lasttime, null);

		buildLayoutView_GenericEntryLayoutItems(context, view);
		
        Button buttonNow = (Button) view.findViewById(R.id.buttonNow);
        buttonNow.setOnClickListener(
			new View.OnClickListener(){@Override public void onClick(View v){
				// The entry and its list item view are read from the button's tags instead of
				// captured, because fillViewWithData re-tags the button when a recycled view is
				// bound to another entry.
				EntryObject_LastTime pThis = ((EntryObject_LastTime)buttonNow.getTag());
				pThis.triggerButtonNow((View)(v.getParent()));
				pThis.dataChangesFromUserGui((View)buttonNow.getTag(R.integer.tagKey_ListItemViewReference));
		}});

        reScaleFontSizeByIdForTextView(view, R.id.textView_labelDate);
        reScaleFontSizeByIdForButton(view, R.id.buttonNow);
        
		return view;
	}

	@Override
	public void fillViewWithData(View view) {
		fillViewWithData_GenericEntryLayoutItems(view);
		
		Button btn = (Button) view.findViewById(R.id.buttonNow);		
		// These tags are what the "Now" click handler reads back; they must be set whenever the
		// view is filled.
		btn.setTag(this);
        btn.setTag(R.integer.tagKey_ListItemViewReference, view);
		
		this.updateDateLabel();
		this.updateViewWithData(view, true);
	}
	@Override
	public void updateViewWithData(View view, boolean effectdelay) {
		//note: this isn't called per-tick but rather whenever our parent list decides we need updates
		updateTimeSinceLabel(); //keeps our text strings up to date
		updateLabelView(view);		//now that header string is update to date update our visible display
	}
	public void triggerButtonNow(View view) {
		addDateNow(view);
		updateTimers_Generic();
		this.get_emanager().considerAutoSaveData(false);
	}

	//
	//
	// core operations
	//
	//
	public void addDateNow(View view){
		long timestamp = calcCurrentTimestamp();
		addDateSpecific(timestamp);
		// When the reminders flag changes, the list is rebuilt and refreshes this view anyway, so
		// the direct refresh below is only needed when it did not.
		if (!updateShouldShowInRemindersCategory(true)){
			//boring way (without needing reminder recalcs)
			//		redundant with part of recalcs but it's simpler to just manually update this alone here
			//		because we want it to give instant feedback now to user
			updateViewWithData(view, false); //don't delay showing fancy transparent animation to swap old text w/ new because user just clicked a button
		}
	}
	public void addDateSpecific(long timestamp){
		set_lasttime(timestamp, true);
		
		//details, add to date history, update our internal string to comply with new date
		this.addLastTimeDateToHistory();
		this.updateDateLabel();
	}
	
	public void updateDateLabel(){
		//calculate our new date/label, it will be used on next view refresh if it changed
		if (this.get_lasttime() == 0){
			datelabelstring = "Never";
		} else {
			String label = "";
			try
			{
				// The date pattern comes from user preferences, so an invalid pattern is caught
				// and shown as a message in the label instead of crashing the list.
				SimpleDateFormat sdf = new SimpleDateFormat(get_prefhelperl().get_option_lasttime_dateformat());
				label = sdf.format(this.get_lasttime());
				
				datelabelstring = label;
			} catch (Exception ex)
			{
				this.datelabelstring = "bad date format(" + get_prefhelperl().get_option_lasttime_dateformat() + "); fix in preferences";
			}
		}
	}
	

	public void updateTimeSinceLabel(){
		// Time-since text is recomputed from the current clock on every call; the cached string is
		// what the label shows until the next call.
		timesincestring = reminder_timerhelper.calcTimeSinceLabel();
		EntryManagerL.logMessage("Updating lasttime string to " + timesincestring);
	}
	
	public String get_fulldatelabelstring(){
		String displayString = "";
		String whatshow = get_prefhelperl().get_option_lasttime_whatshow();
		
		// Any value other than "date_and_duration" or "date_only" is treated as duration only,
		// which falls back to the date label when there is no time-since text yet.
		if (whatshow.equals("date_and_duration")){
			//show both time since and actual last time
			displayString = this.datelabelstring;
			// The " - " separator is added only when there is a time-since part, so a date alone
			// has no trailing dash.
			if (!this.timesincestring.equals("")) displayString += " - " + this.timesincestring;
		} else if (whatshow.equals("date_only")){
			//show only last time event occurred
			displayString = this.datelabelstring;
		} else { //SetListOptionsHelper.DEF_LASTTIME_WHATSHOW_DURATION_ONLY
			//show just time since last occurrence
			if (!this.timesincestring.equals("")) displayString = this.timesincestring;
			else displayString = this.datelabelstring;
		}
		
		return displayString;
	}
	public String get_minidatelabelstring(){
		return get_fulldatelabelstring();
	}
	
	public void updateLabelView(View view){
		String displayString = get_fulldatelabelstring();
		
        TextView msg = (TextView) view.findViewById(R.id.textView_labelDate);
        msg.setText(displayString);
		
        //NOTE that the invalidate below keeps this repainting properly -- important to keep our subcategory transparency + text updates working nicely
		//tell android to redraw this control now
            view.invalidate();
	}
	
	/**
	 * Returns true only when the overdue state flipped and the list was rebuilt. With
	 * allowListRebuild false the flag is still updated but no rebuild is requested, which is what
	 * callers use while sections are already being built.
	 */
	public boolean updateShouldShowInRemindersCategory(boolean allowListRebuild){
    	boolean changedAtAll = false;
    	boolean shouldChange = reminder_timerhelper.calcIsOverdue();
    	
    	//now, apply change if necessary; only report it when we rebuilt the list
    	if (set_shouldShowInRemindersCategory(shouldChange))
    	{
			if (allowListRebuild){
				changedAtAll = true;
				get_emanager().rebuildEntriesAndNotifyChangedPages("updateShouldShowInRemindersCategory");
			}
    	}
    	return changedAtAll;
    }
	

	//
	//
	// static -- used for generic factory stuff
	//
	//
	@Override public String get_class_uniqueidstr() {return get_static_class_uniqueidstr();} 
	public static String get_static_class_uniqueidstr(){return "LastTime";}
	
	static int class_uniqueviewid = -1; 
	@Override public int get_class_uniqueviewid() {return class_uniqueviewid;}
	@Override public void set_class_uniqueviewid(int val) {class_uniqueviewid=val;}

	@Override public int get_class_versionid() {return 1;}
	

	
	//
	//
	//	json helpers
	//
	//cast to base class operation, in case base class adds items
	//
	@Override
	public boolean serializeToJsonObject(JsonObject jo) {
		super.serializeToJsonObject(jo);
		jo.addProperty("lasttime", get_lasttime());

		//add reminder vars
		reminder_timerhelper.serializeToJsonObjectForEntryObject(jo);
		
		//add our option vars
		jo.addProperty("datehistory", this.get_datehistorystring_as_jsonstring());

		return true;
	}
	@Override
	public boolean deserializeFromJsonObject(JsonObject jo, String uniqueid, Integer versionid) {
		
		super.deserializeFromJsonObject(jo, uniqueid, versionid);
		
		//get our basic vars		
	  	if (jo.has("lastdate")){
	  		try
	  		{
	  			String lastdatestring = jo.getAsJsonPrimitive("lastdate").getAsString();
	  			if (lastdatestring == ""){
		  			set_lasttime(0);
	  			} else {
			  		SimpleDateFormat sdf = new SimpleDateFormat(dateformat_file);
			  		java.util.Date d = sdf.parse(lastdatestring);
		  			set_lasttime(d.getTime());
	  			}
	  		} catch (Exception ex)
	  		{
	  			set_lasttime(0);
	  		}
	  	}
	  	if (jo.has("lasttime")){
	  		// A "lasttime" value holds epoch milliseconds and is read after the older "lastdate"
	  		// string, so when both keys exist the numeric value wins.
	  		set_lasttime(jo.getAsJsonPrimitive("lasttime").getAsLong());
	  	}
	  	
	  	//get reminder vars
	  	reminder_timerhelper.deserializeFromJsonObjectForEntryObject(jo);

	  	//get our optional payload
		if (jo.has("datehistory")){
			try
			{
				String str = jo.getAsJsonPrimitive("datehistory").getAsString();
				set_datehistorystring_from_jsonstring(str);
			}catch (Exception ex){
				EntryManagerL.logError("deserialize datehistoryexception -----> " + ex.toString());
				// A datehistory value that cannot be read as a string is replaced with the literal
				// text "error" instead of aborting the whole load; a missing key gives an empty
				// history.
				set_datehistorystring_from_jsonstring("error");
			}
		} else {
			set_datehistorystring_from_jsonstring("");
		}

		return true;
	}

	//
	//
	// edit entry item view and helpers
	//
	//
	@Override
	public View buildEditLayoutView(Context context, boolean canChangeName)
	{
		final EntryObject_LastTime pThis = this;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.fragment_entryedit_lasttime, null);
	    
        setupBaseEditEntryObjectView(context, view, canChangeName);

        //setup our type-specific elements
        if (canChangeName) //hide history when the name is editable
        {
        	LinearLayout s = (LinearLayout) view.findViewById(R.id.historylayout);
        	s.setVisibility(View.GONE);
        }
        
        this.fillEditViewWithData(view);
        
        final EditText historyedittext = (EditText) view.findViewById(R.id.editText_history);
        EntryManagerL.logMessage("history edittext = " + historyedittext.toString());
        
        // hook up listeners for our custom buttons
        ImageButton btnclear = (ImageButton) view.findViewById(R.id.imageButton_clearhistory);
        btnclear.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {
        	pThis.doClearHistoryAfterConfirm(historyedittext);
        }});

        ImageButton btnadd = (ImageButton) view.findViewById(R.id.imageButton_date);
        btnadd.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {
        	pThis.doManuallyAddDate(historyedittext);
        }});

        //HACKISH -- turn on "is engaged" when they start typing into the reminder text fields
        final CheckBox checkBox_reminder_engaged = (CheckBox) view.findViewById(R.id.checkBox_reminder_engaged);
        final EditText editTextLength = (EditText) view.findViewById(R.id.edit_reminder_length);
        editTextLength.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s){} //do nothing
            public void beforeTextChanged(CharSequence s, int start, int count,int after){
            	try {
                	// Fires only when the field goes from empty to its first character, so the
                	// checkbox is auto-ticked once and a user who later unticks it while editing
                	// is not overridden.
                	if (s.length()==0 && after > 0){
                    	//oops, they just added the first char to a reminder text and in order to keep users happy we should auto-check our box for them
                    	if (!checkBox_reminder_engaged.isChecked()) checkBox_reminder_engaged.setChecked(true);
                	}
            	} catch (Exception ex){
            		//reference to checkBox_reminder_engaged above may throw in some cases so bind to wrapper try/catch, we really don't care about any errors, and we want to return so user can keep making text changes
            	}
            }
            public void onTextChanged(CharSequence s, int start, int before,int count){} //do nothing
        });
        final EditText editTextOverdue = (EditText) view.findViewById(R.id.edit_overdue_length);
        editTextOverdue.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s){} //do nothing
            public void beforeTextChanged(CharSequence s, int start, int count,int after){
            	try {
                	// Same first-character rule as for the reminder length; the overdue length
                	// also counts as a reminder option.
                	if (s.length()==0 && after > 0){
                    	//oops, they just added the first char to an overdue text and in order to keep users happy we should auto-check our box for them
                		//NOTE: we also include "hightlight overdue" as a type of option, because - while not strictly a reminder - its at least a reminder-centric feature
                    	if (!checkBox_reminder_engaged.isChecked()) checkBox_reminder_engaged.setChecked(true);
                	}
            	} catch (Exception ex){
            		//reference to checkBox_reminder_engaged above may throw in some cases so bind to wrapper try/catch, we really don't care about any errors, and we want to return so user can keep making text changes
            	}
            }
            public void onTextChanged(CharSequence s, int start, int before,int count){} //do nothing
        });
        
        
        return view;
	}
	@Override
	public void fillEditViewWithData(View view)
	{
		super.fillEditViewWithData(view);

		//easy object for users is diff from actual
		String datehistoryfriendly = this.get_datehistorystring();
		EditText histedit = (EditText) view.findViewById(R.id.editText_history);
		histedit.setText(datehistoryfriendly);
		
		//force engaged off if they never configured a reminder yet, as they don't get to see the checkbox so let's keep
		// the 'default' switch as OFF instead of defaulting to ON
		if (!this.reminder_timerhelper.is_reminderOverdueEngaged()) this.reminder_timerhelper.set_isengaged(false);

		//configure our reminder gui to show current option values
		this.reminder_timerhelper.setViewFieldsFromReminderOptions(view);
	}

	@Override
	public boolean saveEditsFromView(View view)
	{
		boolean changes = super.saveEditsFromView(view);
		
		//easy object for users is diff from actual
		EditText e = (EditText) view.findViewById(R.id.editText_history);
		String datehistoryfriendly = this.get_datehistorystring();
		String datehistoryfriendlyNew = e.getText().toString();
		// The history text is only re-parsed when the user changed it, so opening and saving the
		// edit view without touching it does not move lasttime.
		if (datehistoryfriendly.equals(datehistoryfriendlyNew)){
			// not changed, just ignore 
		} else { // changed, now generate both version of data
			this.set_datehistorystring(datehistoryfriendlyNew);
			// After an edit, lasttime follows the first line of the history; an empty history
			// resets lasttime to 0.
			forceLastDateFromFirstLineInHistoryString(datehistoryfriendlyNew);
		}
		
		//get our reminder info
		this.reminder_timerhelper.loadReminderOptionsFromView(view);
		
		return changes;
	}
	
	public void addLastTimeDateToHistory()
	{
		addStringDateToHistory(convertLongDateToDateString(get_lasttime()));
	}
	public String convertLongDateToDateString(long longDate)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(dateformat_historyadd);
		return sdf.format(longDate);
	}

	public void addStringDateToHistory(String strDate)
	{
		String dates = get_datehistorystring();
		// Adding the same formatted string as the current first line is skipped, so pressing the
		// button twice within the same second does not duplicate the entry.
		if (getFirstLineInDateHistory(dates).equals(strDate)) return;
		// Newest dates go on top; the first line is what forceLastDateFromFirstLineInHistoryString
		// reads back as lasttime.
		if (!dates.equals("")) dates = strDate + "\n" + dates;
		else dates = strDate;
		set_datehistorystring(dates);
	}
	public void forceLastDateFromFirstLineInHistoryString(String historyItems)
	{
		String lastitem = getFirstLineInDateHistory(historyItems);
		
		
		if (lastitem.equals(""))
		{
			//no date at all (get_lasttime_fallback then falls back to the edit timestamp)
			set_lasttime(0, true);
		} else {
			set_lasttime_from_historydatestring(lastitem);
		}		
	}
	
	public String getFirstLineInDateHistory(String historyItems)
	{
		//We do this operation a lot so isolate it to one place to avoid repetition of long regex
		
		String[] lines = historyItems.split("\\r?\\n");
		if (lines.length >= 1) return lines[0];
		return "";
	}

	public void set_lasttime_from_historydatestring(String datestr){
		// A first history line of exactly "-" clears lasttime to 0 but keeps the rest of the
		// history text as typed.
		if (datestr.equals("-")) {
			set_lasttime(0, true); // special case "-" means hide last date line
			return;
		}
		
		// Patterns are tried from most to least specific and the loop stops at the first that
		// parses, so a full "MM/dd/yyyy 'at' h:mm:ss a" line keeps its time instead of being cut
		// down to a bare date. If no pattern parses, lasttime is left unchanged. Years parse as "yy":
		// exactly two digits fall within 80 years before and 20 after today, other counts read as written.
		for (int i = 0, len = dateformat_editparse.length; i < len; i++) {
			String datestringparse = dateformat_editparse[i];
			try
			{
				EntryManagerL.logMessage("Trying to parse date with pattern: " + datestringparse);
				SimpleDateFormat sdf = new SimpleDateFormat(datestringparse.replace("yyyy", "yy"));
				java.util.Date d = sdf.parse(datestr);
				set_lasttime( d.getTime(), true);
				EntryManagerL.logMessage("SUCCESS parse date with pattern: " + datestringparse);
				break;
			} catch (Exception ex2)
			{
				EntryManagerL.logError("Failed to parse date with pattern: " + datestringparse);
			}
		}
	}

	@Override public void copymerge_structure(EntryObject eobj_in) {
		super.copymerge_structure(eobj_in);
		EntryObject_LastTime eobj = (EntryObject_LastTime)eobj_in;
		
		this.datehistorystring=eobj.datehistorystring;
		reminder_timerhelper.copymerge_structure(eobj.get_reminder_timerhelper());
	}
	@Override public void copymerge_data(EntryObject eobj_in) {
		super.copymerge_data(eobj_in);
		EntryObject_LastTime eobj = (EntryObject_LastTime)eobj_in;

		// Data merge copies the date, the history and the recorded reminder time but not the reminder
		// options, which belong to the structure merge.
		set_lasttime(eobj.get_lasttime());
		this.datehistorystring=eobj.datehistorystring;
		reminder_timerhelper.set_lastReminderTime(eobj.get_reminder_timerhelper().get_lastReminderTime());
	}
	
	
	//
	//
	//	special sections handling
	//
	//
	@Override public void OnPreBuildSections() {
		//special sections entries need to know if they should be in one...
		updateShouldShowInRemindersCategory(false);
	}

	//
	//
	//	widget implementation -- remote view handling
	//
	//
    @Override
	public RemoteViews buildLayoutView_Remote(Context context)
    {
    	RemoteViews view = null;
    	// The preference picks the two-line or the one-line widget layout; both must provide
    	// textView_labelDate.
    	if (get_prefhelperl().get_option_widget_lasttime_twolines()){
    		view = new RemoteViews(context.getPackageName(), R.layout.fragment_entry_lasttime_remote_twoline);
    	} else {
        	view = new RemoteViews(context.getPackageName(), R.layout.fragment_entry_lasttime_remote);
    	}

        this.buildLayoutView_GenericEntryLayoutItems_Remote(context, view);
		
		return view;
    }
	@Override
    public void fillViewWithData_Remote(RemoteViews view, boolean effectdelay)
    {
		//calculate our new date/label, it will be used on next view refresh if it changed
    	updateDateLabel();
    	
        //defer to generic to set label and timer
        super.fillViewWithData_Remote(view, effectdelay);
    }
    @Override
    public void updateValue_Remote(RemoteViews view)
    {
    	// Without recomputing here the widget would keep showing the time-since text from its last
    	// build.
    	updateTimeSinceLabel(); //this is the heart of updating label, without this it is static
		view.setTextViewText(R.id.textView_labelDate, get_minidatelabelstring());
    }
    

    
	
	
    
	
    //
    //
    // reminders category stuff
    //
    //
	@Override int changeCheck_RefreshForNonTimerChanges() {
    	//simple, if this recalc makes our show_in_reminders flag change, then ask for a complete layout (2);
		//otherwise ask for a data refresh (1) if our label changed, or report no change (0)
    	
    	boolean currShouldShowInReminders = this.shouldShowInRemindersCategory;
    	// Must run before the label comparison: a change in reminder membership needs a full
    	// layout (2), which outranks a label-only refresh (1).
    	updateShouldShowInRemindersCategory(false);
    	if (this.shouldShowInRemindersCategory != currShouldShowInReminders)
    		return 2; // complete layout needed

		// The label is captured before recalculation so a change in the date or time-since part
		// can be detected.
		String orgTopLabel = this.get_fulldatelabelstring();
		this.updateDateLabel();
	    this.updateTimeSinceLabel();
		if (!this.get_fulldatelabelstring().equals(orgTopLabel)){
			return 1; // view data refresh only
		}
		
		return 0; // no change at all
	}
	@Override int changeCheck_AfterPreferencesUpdateCheckNeedsRebuild() {
		//simple, recalc our label which will change if preferences affects our header string
		EntryManagerL.logMessage("In changeCheck_AfterPreferencesUpdateCheckNeedsRebuild for obj " + get_displaylabel());
		// Preference edits can change the timer granularity, so the update timer is reconfigured
		// before the labels are recomputed.
		updateTimerDetails(); // the quickness of update could change due to the new pref edits
		String orgTopLabel = get_fulldatelabelstring();
		this.updateDateLabel();
	    updateTimeSinceLabel();
	    updateTimers_Visible(this.get_RecentViewVisibility());
		if (!this.get_fulldatelabelstring().equals(orgTopLabel)){
			return 1; // view data refresh only
		}
		return 0; // no change at all
	}

	
	
	
	
	//
	//
	// custom helpers for buttons, triggers, etc
	//
	//
	public void doClearHistoryAfterConfirm(final EditText historyedittext)
	{
		AlertDialog.OnClickListener afterconfirm = new DialogInterface.OnClickListener()
	    {
	    	@Override
	        public void onClick(DialogInterface dialog, int which)
	        {
	    		// Clears only the edit box text; the stored history and lasttime change only when
	    		// the edit is saved.
	    		historyedittext.setText("");
	    	}
	    };
	    get_emanager().confirmThenAct(get_rstring(R.string.dialogTitleConfirmClearHistory), get_rstring(R.string.dialogTextConfirmClearHistory), afterconfirm, null);
	}
	
	public void doManuallyAddDate(final EditText historyedittext)
	{
		Date thedate = new Date(this.get_lasttime_fallback());
		GregorianCalendar mCalendar = new GregorianCalendar();
	    mCalendar.setTime(thedate);
		int mYear = mCalendar.get(Calendar.YEAR);
		int mMonth = mCalendar.get(Calendar.MONTH);
		int mDay = mCalendar.get(Calendar.DAY_OF_MONTH);

		
	    final DatePicker mDatePicker = (DatePicker) this.get_activity().getLayoutInflater().inflate(R.layout.dialog_datepicker, null);
	    mDatePicker.updateDate(mYear, mMonth, mDay);
	    DialogInterface.OnClickListener dialoglistener = 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton){
                            case DialogInterface.BUTTON_POSITIVE:
	                 int mCurrentYear = mDatePicker.getYear();
	                 int mCurrentMonth = mDatePicker.getMonth();
	                 int mCurrentDay = mDatePicker.getDayOfMonth();
	                 
	                 // Only year, month and day are set on a calendar created for now, so the
	                 // added date keeps the current time of day.
	                 GregorianCalendar mCalendar = new GregorianCalendar();
	                 mCalendar.set(Calendar.YEAR, mCurrentYear);
	                 mCalendar.set(Calendar.MONTH, mCurrentMonth);
	                 mCalendar.set(Calendar.DAY_OF_MONTH, mCurrentDay);
	                 
	                 long selectedTime = mCalendar.getTimeInMillis();
		
						String histadd = convertLongDateToDateString(selectedTime);
						String history = historyedittext.getText().toString();
						if (!history.equals("")) history = histadd + "\n" + history;
						else history = histadd;
						// The chosen date is only written into the edit box; it becomes lasttime
						// when the edit is saved and it is the first line.
						historyedittext.setText(history);	             	 

	                            break;
	
	                            case DialogInterface.BUTTON_NEGATIVE:
	                            // Do Nothing!!!
	                            dialog.dismiss();
	                            break;
                            }
                     }
                };
	    new AlertDialog.Builder(this.get_activity())
	    .setTitle("Add a custom date")
	    .setView(mDatePicker)
	    .setPositiveButton(android.R.string.ok, dialoglistener)
	    .setNegativeButton(android.R.string.cancel, null)
	    .create()
	    .show();
	}

	
	
	

	
	//
	//
	// reset value to default stuff
	//
	//
	@Override
	public boolean resetValue()
	{
		this.set_lasttime(0);
		this.datehistorystring = "";
		this.datelabelstring = "";
		this.timesincestring = "";

		//setup so that reminder only starts now, without having old reminders go off right now
		this.reminder_timerhelper.set_lastReminderTime(0);
		
		this.updateTimestamp_Modified_Data();
		updateTimers_Generic();

		return true;
	}
	
	
    
	
	
    
  	
	//
	//
	// custom timers for update and reminders
	//
	//
	@Override
	public void scheduleAndroidOfflineAlarm_AddExtras(ETimerItem item, Bundle bundleP/*OUT*/) {
		//sets values on supplied bundle that will be used to configure app to take desired action when alarm triggers it
		if (item.get_timerTag().equals(DEF_TimerTag_Reminder)){
			bundleP.putString(get_context().getString(R.string.bundleVarname_cbOnStartAction), get_context().getString(R.string.bundleVarval_cbOnStartAction_GotoSection));
			bundleP.putString(get_context().getString(R.string.bundleVarname_cbGotoSectionGuid), get_emanager().get_specialsectionguid_reminders());
			bundleP.putString(get_context().getString(R.string.bundleVarname_cbGotoSectionLabel), get_context().getString(R.string.specialSectionTitleReminders));
		}
	}
    
    
	//
	//
	// custom timers for update and reminders
	//
	//
	
    @Override
	public void setupTimers(){
    	//we update our reminders at our standard timer granularity, and test for overdue when needed
	    //now, register our update and reminder timer helpers
    	this.update_timerhelper = new ObjectUpdateTimerHelper(this.get_emanager(), this, DEF_TimerTag_Update);
    	this.reminder_timerhelper = new ObjectReminderTimerHelper(this.get_emanager(), this, DEF_TimerTag_Reminder);
	}
    @Override
    void updateTimerDetails(){
    	long interval = emanager.get_current_graularity_timerinterval_granularity();
		// Uses the manager's current granularity interval for both values, so update ticks follow
		// the user's chosen precision.
		update_timerhelper.set_vals(false, true, interval, interval);
		update_timerhelper.set_updateRate(DEF_Timer_UpdateRateMs);
    }
    	
    @Override public void updateTimers_Visible(boolean parentIsVisible){
    	super.updateTimers_Visible(parentIsVisible);
		update_timerhelper.updateTimers_Visible(parentIsVisible);
	}
	
	
   	@Override
   	public void triggerTimer(ETimerItem timer){
   		if (timer.get_timerTag().equals(DEF_TimerTag_Update)){
   			//update, easy we just need to update our ago string by default -- no other processing needed
   			boolean currparentisvisible = this.get_RecentViewVisibility();
   			// The label is only recalculated and redrawn while the list is visible; the timer
   			// state is refreshed either way.
   			if (currparentisvisible){
   				updateTimeSinceLabel();
   				forceViewRefreshData(null);
   			}
   			
   			this.updateTimers_Visible(currparentisvisible);
   		} else if (timer.get_timerTag().equals(DEF_TimerTag_Reminder)){
   			//reminder, this is interesting one, we set this up many times to tick right before overdue when we're thinking about
   			//overdue, that way when it *does* tick we generate a notification which is right on time, within our timer granularity anyway
   	 		EntryManagerL.logMessage("In triggerTimer " + EntryObject_LastTime.this.get_displaylabel() + " triggerTimer with timer message = " + timer.get_message() + " scheduled for time " + Long.toString(timer.get_timeScheduled()) + " while curtime = " + Long.toString(calcCurrentTimestamp()));   	 
   			
   			//record that we did it, along with flagging it so we don't keep showing it when we probably shouldn't, until some other action changes it
   			EntryObject_LastTime pThis = EntryObject_LastTime.this;
   			// Recording the reminder time before rescheduling stops the same overdue reminder from
   			// firing again immediately.
   			pThis.reminder_timerhelper.updateLastReminderTimestampNow(); // not exactly (it's actually a couple ticks/milliseconds in the future) but "now" is a good approx
   			pThis.updateDirtiness_NoSyncModify();
			
			//change reminders list now as we know it changed
			updateShouldShowInRemindersCategory(true);
			
			//add notification
   			EntryObject eobj = timer.get_entryObject();

   			String shortmsg = timer.get_message();
   			emanager.createInternalNotification(shortmsg, "timer", eobj);
   			
   			//now let's schedule another reminder just in case
   			updateTimers_Generic();
   			
		} else {
   			super.triggerTimer(timer);
   		}
   	}
   	
   	
   	
    @Override
	public void updateTimers_Generic(){
    	
    	EntryManagerL.logMessage("in updateTimers_Generic for lasttime " + get_displaylabel() + " with reminder_engaged = " + Boolean.toString(reminder_timerhelper.get_isengaged()) + " reminderms = " + Long.toString(reminder_timerhelper.calc_reminderOverdueMs()) + " " + reminder_timerhelper.get_reminder_units());

    	boolean allowOneTimeTimerRecreation = false;
    	reminder_timerhelper.updateSetCreateDestroy(get_displaylabel(), allowOneTimeTimerRecreation);
    }
    
	@Override long calcNextWidgetShouldCheckInterval() {
		return emanager.get_current_graularity_timerinterval();
	}

	
}
