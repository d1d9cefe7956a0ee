/*
 * Runs a repeating eating-schedule timer that moves through four modes in a cycle: normal,
 * normalready, feast, fast, then back to normal. Each mode ends at its start time plus a
 * configured duration, except normalready, which waits until the user taps. checkTimeAndAdvance
 * advances through any modes whose end has passed, starting each new mode at the previous mode's
 * end. Points are earned for time held in normalready and for entering fast early. Changes mark
 * the shared "feastfastdata" structure dirty through the entry manager so it can be saved, and the
 * same state renders to either a main-app View or a widget's RemoteViews.
 */
package com.quabevan.feastdayfastday;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.quabevan.codybones.CbUtils;
import com.quabevan.codybones.ETimerManager;
import com.quabevan.codybones.EntryManager;
import com.quabevan.codybones.JrFontSizer;

import java.text.DecimalFormat;

//----------------------------------------------------------------------------------------
public class FeastFastHelper
{
    /**
     * Milliseconds of held or unused time per point: 1000*60*15 = 900,000 ms, so one point per 15
     * minutes.
     */
    long DEF_MS_PER_POINT=1000*60*15;
    /**
     * Mode lengths in ms, set by setDurations; they stay 0 until preferencesChange supplies them.
     */
    long duration_normal;
    long duration_feast;
    long duration_fast;

    long points=0;

    long modeStartTime;
    String currentMode;
    /**
     * Absolute end of the current mode in apparent time, recomputed by updateModeEndTime; -1 marks
     * normalready, which has no timed end.
     */
    long modeEndTime;

    /**
     * Base point for the simulated clock: apparent time equals real time at this instant, and
     * elapsed time after it is multiplied by apparentSpeedupFactor.
     */
    long apparentStartTime;
    long apparentSpeedupFactor=1;


    PreferenceHelper_App prefhelper = null;
    EntryManager_App emanager = null;


    //shared font sizers
    JrFontSizer fontsizerPoints;
    /**
     * Each sizer is reused on every layout pass by updateView_main_autoSizeText.
     */
    JrFontSizer fontsizerCounter;
    JrFontSizer fontsizerModeLabel;

    //widget text size
    float widgetfontsizedp_default_points=12;
    /**
     * Widget text sizes in dp at 100% scale, multiplied by the widget font scale option.
     */
    float widgetfontsizedp_default_modecounter=32;
    float widgetfontsizedp_default_modelabel=18;

    long lastInteractionTime=0;

    //---------------------------------------------------------------------------------------------
    public FeastFastHelper()
    {
        // Must be set before initCurrentMode, because get_apparentTime measures elapsed time from
        // this value.
        apparentStartTime = get_nowtime();
        initFontsizers();
        // Runs before an entry manager is attached, so setDirty does nothing here; durations are
        // still 0, so the first end time equals the start time until preferencesChange runs.
        initCurrentMode();
    }

    //---------------------------------------------------------------------------------------------
    public void set_prefhelper(PreferenceHelper_App p_prefhelper)
    {
        prefhelper=p_prefhelper;
    }

    //-----------------------------------------------------------------------------------------
    public void set_emanager(EntryManager_App p_emanager)
    {
        emanager = p_emanager;
    }
    //---------------------------------------------------------------------------------------------
    public PreferenceHelper_App get_prefhelper() {return prefhelper;}

    //---------------------------------------------------------------------------------------------
    public void initFontsizers()
    {
        fontsizerPoints = new JrFontSizer();
        // Each sizer gets a sample string and height fitting; its container height is given later,
        // once the view has been measured.
        fontsizerPoints.set_testString("*999,999,999,999,999,999*");
        fontsizerPoints.set_flag_fitHeight(true);

        fontsizerCounter = new JrFontSizer();
        fontsizerCounter.set_testString("*+99h:99m:99s*");
        fontsizerCounter.set_flag_fitHeight(true);

        fontsizerModeLabel = new JrFontSizer();
        fontsizerModeLabel.set_testString("* TAP FOR FEAST MODE *");
        fontsizerModeLabel.set_flag_fitHeight(true);
    }


    //---------------------------------------------------------------------------------------------
    public void preferencesChange()
    {
        // Loads the three mode durations from preferences, then recomputes the current mode's end
        // time.
        setDurations(prefhelper.get_option_mode_normal_duration_inms(),prefhelper.get_option_mode_feast_duration_inms(),prefhelper.get_option_mode_fast_duration_inms());
        // The start time passed in equals the current one, so neither the clamp nor setDirty runs;
        // only updateModeEndTime runs.
        setCurrentModeStartTime(modeStartTime);//recalculates end time
    }

    //---------------------------------------------------------------------------------------------
    public String get_currentMode() {return currentMode;}
    public long get_modeStartTime() {
        return modeStartTime;
    }
    public long get_points() {return points;}
    public long get_apparentStartTime() {return apparentStartTime;}
    public void set_apparentStartTime(long p_apparentStartTime) {apparentStartTime=p_apparentStartTime;}
    public long get_lastInteractionTime() {return lastInteractionTime;}
    public void set_lastInteractionTime(long val) {lastInteractionTime=val;}
    public void updatelastInteractionTime() {set_lastInteractionTime(ETimerManager.get_nowtime());}

    //---------------------------------------------------------------------------------------------
    public void setDurations(long p_duration_normal,long p_duration_feast,long p_duration_fast)
    {
        duration_normal=p_duration_normal;
        duration_feast=p_duration_feast;
        duration_fast=p_duration_fast;
    }

    //---------------------------------------------------------------------------------------------
    public void setCurrentMode(String newmode)
    {
        // Marks dirty only on a real change; a null current mode always counts as a change.
        if ((currentMode==null ||!currentMode.equals(newmode)))
        {
            currentMode = newmode;
            setDirty();
        }
    }
    //---------------------------------------------------------------------------------------------
    public void setCurrentModeStartTime(long p_modeStartTime)
    {
        // An unchanged start skips the clamp and the dirty flag, but the end time is still
        // recomputed below.
        if (p_modeStartTime!=modeStartTime)
        {
            modeStartTime = p_modeStartTime;
            if (modeStartTime < 0) modeStartTime = get_apparentTime();//safety in case of bad mode times
            // Example: advancing from a mode whose end lies ahead of the apparent clock would
            // place the next start in the future, so it is pulled back to now.
            if (modeStartTime > get_apparentTime()) modeStartTime = get_apparentTime();//never start in the future
            setDirty();
        }

        updateModeEndTime();
    }
    //---------------------------------------------------------------------------------------------
    public void setPoints(long newpoints)
    {
        if (points!=newpoints)
        {
            points = newpoints;
            setDirty();
        }
    }

    //---------------------------------------------------------------------------------------------
    public void initCurrentMode()
    {
        setCurrentMode("normal");
        // Sets mode before start time so updateModeEndTime uses the normal duration.
        setCurrentModeStartTime(get_apparentTime());
    }
    //---------------------------------------------------------------------------------------------
    //moves to next mode, like tapping the mode button
    public void advanceMode(boolean autosave)
    {
        // The mode is assigned directly rather than through setCurrentMode, so any dirty flag
        // comes from the start-time change below.
        if (currentMode.equals("normal"))
        {
            currentMode="normalready";
        }
        else if (currentMode.equals("normalready"))
        {
            // Points for time spent waiting in normalready are banked while the mode still reads
            // normalready, because the calculation returns 0 in any other mode.
            bankBonusPoints();
            currentMode="feast";
        }
        else if (currentMode.equals("feast"))
        {
            currentMode="fast";
        }
        else if (currentMode.equals("fast"))
        {
            currentMode="normal";
        }

        // modeEndTime still holds the previous mode's end, so the next mode starts exactly where
        // the last one stopped, not at the moment of the check; this keeps late catch-ups on
        // schedule.
        if (modeEndTime>-1)
        {
            setCurrentModeStartTime(modeEndTime);
        }
        else//assume was delay-ready-normal
        {
            setCurrentModeStartTime(get_apparentTime());
        }

        if (autosave) saveIfDirtyAndPushSync();
    }

    //---------------------------------------------------------------------------------------------
    public void enterFastNow()
    {
        //bank bonus points for delaying feast mode
        bankBonusPoints();
        // Computed before the mode switches to fast, because the result depends on the mode being
        // left: the unused feast time, or a full feast's worth from normal or normalready.
        long potential_bonusPoints = calcBonusPoints_EnterFastNow();
        addPoints(potential_bonusPoints);

        //set fast mode
        currentMode="fast";
        // Starting at now, not at a scheduled end, restarts the full fast duration.
        setCurrentModeStartTime(get_apparentTime());//resets end time too

        //auto save (with sync push)
        saveIfDirtyAndPushSync();
    }

    //---------------------------------------------------------------------------------------------
    public void updateModeEndTime()
    {
        if (currentMode.equals("normal"))
        {
            modeEndTime = modeStartTime+ duration_normal;
        }
        else if (currentMode.equals("normalready"))
        {
            // With -1, checkTimeAndAdvance stops looping and calcTimeLeft counts up from the start
            // instead of down to an end.
            modeEndTime = -1;
        }
        else if (currentMode.equals("feast"))
        {
            modeEndTime = modeStartTime + duration_feast;
        }
        else if (currentMode.equals("fast"))
        {
            modeEndTime = modeStartTime + duration_fast;
        }
    }

    //---------------------------------------------------------------------------------------------
    public boolean checkTimeAndAdvance(boolean autosave)
    {
        long nowtime=get_apparentTime();
        boolean result=false;
        // Catches up on several elapsed modes in one call. Example: fast ended 3h ago with a 2h
        // normal duration; fast moves to normal starting at that end, normal's end is still past,
        // so it moves to normalready, whose -1 end stops the loop.
        while (nowtime>modeEndTime && modeEndTime>-1)
        {
            advanceMode(autosave);
            result=true;
        }

        return(result);
    }

    //---------------------------------------------------------------------------------------------
    public long calcBonusPoints_DelayNormalReady()
    {
        if (currentMode.equals("normalready"))
        {
            //bank points for how long this step was held
            long deltaTime = get_apparentTime() - modeStartTime;
            long ms_per_point=DEF_MS_PER_POINT;
            long itotalPoints = (deltaTime)/ms_per_point;
            return(itotalPoints);
        }
        return(0);
    }

    //---------------------------------------------------------------------------------------------
    public long calcBonusPoints_EnterFastNow()
    {
        long bonusPoints=0;
        if (currentMode.equals("feast"))
        {
            //points for the feast time left unused
            long endtime = modeEndTime;//assumes updated
            // Relies on modeEndTime matching the current mode. Example: 40 minutes of feast left
            // gives 2,400,000 / 900,000 = 2 points.
            long deltaTime = endtime - get_apparentTime();
            long ms_per_point=DEF_MS_PER_POINT;
            bonusPoints = deltaTime/ms_per_point;
        }
        else if (currentMode.equals("fast"))
        {
            bonusPoints=0;//just being explicit
        }
        else //assume normal or normalready
        {
            // Skipping feast entirely earns the whole feast duration. Example: a 4h feast is
            // 14,400,000 / 900,000 = 16 points.
            bonusPoints=duration_feast/DEF_MS_PER_POINT;
        }

        // A feast already past its end gives a negative difference, clamped so entering fast never
        // removes points.
        if (bonusPoints<0) bonusPoints=0;

        return(bonusPoints);
    }

    //---------------------------------------------------------------------------------------------
    public void bankBonusPoints()
    {
        long bonustToBank = calcBonusPoints_DelayNormalReady();
        addPoints(bonustToBank);
    }

    //---------------------------------------------------------------------------------------------
    public void addPoints(long val)
    {
        // Changes points directly without setDirty, unlike setPoints.
        points+=val;
    }

    //---------------------------------------------------------------------------------------------
    public String getPointsString()
    {
        //add pending points
        long thisPoints = points+calcBonusPoints_DelayNormalReady();
        // The $ is a literal prefix and the comma groups thousands: 1234567 becomes "$1,234,567".
        DecimalFormat myFormatter = new DecimalFormat("$#,###");
        String sPoints = myFormatter.format(thisPoints);
        return(sPoints);
    }

    //---------------------------------------------------------------------------------------------
    public String calcTimerString()
    {
        long timeleft = calcTimeLeft();
        String timer = ETimerManager.calcNiceTimeLeftClockStyle(timeleft);
        return (timer);
    }

    //---------------------------------------------------------------------------------------------
    public long calcTimeLeft()
    {
        long timeleft = 0;
        long nowtime=get_apparentTime();
        // Three cases: before the end it counts down; after a timed end it gives the positive
        // overrun; in normalready it gives start minus now, a negative value that grows in size
        // while waiting. At exactly the end time it stays 0.
        if (modeEndTime>nowtime)
        {
            timeleft = modeEndTime-nowtime;
        }
        else if (nowtime>modeEndTime && modeEndTime>-1)
        {
            timeleft = nowtime - modeEndTime;
        }
        else if (modeEndTime==-1)
        {
            timeleft = modeStartTime-nowtime;
        }
        return(timeleft);
    }

    //--------------------------------------------------------------------------------
    public boolean userClicksModeAdvanceButton(boolean autosave)
    {
        //check if we should actually change modes, return true/false if we did or not
        boolean didflag = false;
        // Taps only act in normalready; the timed modes ignore them and advance only by time.
        if (currentMode.equals("normalready"))
        {
            //in normal ready
            advanceMode(autosave);
            didflag = true;//we advanced
        }//else dont change mode

        return(didflag);
    }

    //---------------------------------------------------------------------------------------------
    //get label for this mode
    String calcModeLabel()
    {
        String modelabeltext = "";
        if (currentMode.equals("normal"))
        {
            // Each preference getter receives the text shown when no custom label is used.
            modelabeltext = get_prefhelper().get_option_mode_normal_label("EAT NORMALLY");
        }
        else if (currentMode.equals("normalready"))
        {
            // When get_isMainAppVsWidget returns false, no tap or hold hint is added; otherwise
            // the hint follows the long-click option.
            if (!get_emanager().get_isMainAppVsWidget())
            {
                modelabeltext = get_prefhelper().get_option_mode_normalready_label("EAT NORMALLY");
            }
            else if (!get_prefhelper().get_option_use_longclick() || !get_emanager().get_isMainAppVsWidget())
            {
                modelabeltext = get_prefhelper().get_option_mode_normalready_label("EAT NORMALLY");
                modelabeltext += "\nTAP FOR FEAST MODE";
            }
            else
            {
                modelabeltext = get_prefhelper().get_option_mode_normalready_label("EAT NORMALLY");
                modelabeltext += "\nHOLD FOR FEAST MODE";
            }
        }
        else if (currentMode.equals("feast"))
        {
            modelabeltext = get_prefhelper().get_option_mode_feast_label("FEAST! EAT FREELY");
        }
        else if (currentMode.equals("fast"))
        {
            modelabeltext = get_prefhelper().get_option_mode_fast_label("FAST: NO FOOD");
        }
        else
        {
            modelabeltext = "unknown mode";
        }

        return(modelabeltext);
    }
    //-----------------------------------------------------------------------------------------------------
    EntryManager_App get_emanager() {return emanager;}
    //-----------------------------------------------------------------------------------------------------
    public void setDirty()
    {
        // Has no effect until set_emanager has been called.
        if (get_emanager()!=null) get_emanager().set_dirty_structure("feastfastdata",true);//set file's structure changed so we can autosave it
    }

    //-----------------------------------------------------------------------------------------------------
    public void saveIfDirtyAndPushSync()
    { if (get_emanager()!=null) get_emanager().saveDataToDefaultFile_ifDirty(); }


    //-------------------------------------------------------------------------------------------------------
    public void updateView_main(final View view,boolean flag_fullPaint)
    {
        // The full paint redoes the color, labels, visibility and font sizes; the counter and
        // points below are refreshed on every call.
        if (flag_fullPaint)
        {
            //SCHEME
            int newcolor = get_prefhelper().calcModeColor(currentMode);
            boolean didSucceed = false;

            LinearLayout modeview = (LinearLayout) view.findViewById(R.id.layout_mode);
            if (modeview != null)
            {
                Drawable background = null;
                background = modeview.getBackground();
                if (background != null) {
                    // Recolors the existing background drawable in place, keeping its shape; a
                    // null layout or background counts as a failure and is only logged.
                    didSucceed = CbUtils.SetDrawableBackgroundColor(background, newcolor);
                }
            }
            if (!didSucceed) EntryManager.logError("Could not set color of background in updateView_main.");


            //SETUP MODE TEXTVIEW HERE
            didSucceed=true;
            TextView mcview = (TextView) view.findViewById(R.id.textview_modelabel);
            if (mcview != null)
            {
                String modelabeltext = calcModeLabel();
                mcview.setText(modelabeltext);
            }
            else {didSucceed = false;}
            if (!didSucceed) EntryManager.logError("Could not set textview_modelabel updateView_main.");


            didSucceed=true;
            //SETUP POINTS TEXTVIEW HERE  *from prefs*
            LinearLayout ptsview = (LinearLayout) view.findViewById(R.id.layout_points);
            if (ptsview != null)
            {
                ptsview.setVisibility(prefhelper.get_option_showscore()?View.VISIBLE:View.GONE);
            }
            else {didSucceed = false;}
            if (!didSucceed) EntryManager.logError("Could not set layout_points text updateView_main.");


            //calc font sizes once the view has been laid out
            view.post(new Runnable()
            {
                public void run()
                {
                    updateView_main_autoSizeText(view);
                }
            });

        }

        boolean didSucceed=true;
        TextView tview = (TextView) view.findViewById(R.id.textview_modecounter);
        if (tview!=null)
        {
            tview.setText(calcTimerString());
        }
        else {didSucceed=false;}
        if (!didSucceed) EntryManager.logError("Could not set coutner text updateView_main.");




        // The points value is written only while the score is shown, matching the visibility set
        // during full paint.
        if (prefhelper.get_option_showscore())
        {
            TextView mcview = (TextView) view.findViewById(R.id.textview_pointsvalue);
            mcview.setText(getPointsString());
        }

    }

    //---------------------------------------------------------------------------------------------
    public void updateView_main_autoSizeText(View sourceview)
    {
        //FONT SIZING - must auto size text dynamically for different text sizes and device screens

        float alignedFontSize=0;
        LinearLayout layview = (LinearLayout) sourceview.findViewById(R.id.layout_mode);
        // All three text heights are fractions of this mode area. Example: a 1440 px area gives
        // containers of 80 px for points (/18), 180 px for the counter (/8) and 96 px for the mode
        // label (/15).
        float emfontheight = layview.getMeasuredHeight();
        float userfontscale = get_prefhelper().get_userFontScaleSize();

        if (prefhelper.get_option_showscore())
        {
            TextView ptsview = (TextView) sourceview.findViewById(R.id.textview_pointslabel);
            TextView mcview = (TextView) sourceview.findViewById(R.id.textview_pointsvalue);
            if (mcview != null)
            {
                fontsizerPoints.set_containerDimensionsFromView(mcview, false);
                fontsizerPoints.set_containerHeight((int) (emfontheight / 18.00));
                alignedFontSize = fontsizerPoints.calcFontsizeForTextView(mcview);
                mcview.setTextSize(alignedFontSize * userfontscale);
                // The points header gets the same size as the value, so both lines match.
                ptsview.setTextSize(alignedFontSize * userfontscale);//points header label
            }
        }

        {
            TextView mcview = (TextView) sourceview.findViewById(R.id.textview_modecounter);
            if (mcview != null)
            {
                fontsizerCounter.set_containerDimensionsFromView(mcview, false);
                fontsizerCounter.set_containerHeight((int) (emfontheight / 8.00));
                alignedFontSize = fontsizerCounter.calcFontsizeForTextView(mcview);
                mcview.setTextSize(alignedFontSize * userfontscale);
            }
        }

        {
            TextView mcview = (TextView) sourceview.findViewById(R.id.textview_modelabel);
            {
                fontsizerModeLabel.set_containerDimensionsFromView(mcview, false);
                fontsizerModeLabel.set_containerHeight((int) (emfontheight / 15.00));
                alignedFontSize = fontsizerModeLabel.calcFontsizeForTextView(mcview);
                mcview.setTextSize(alignedFontSize * userfontscale);
            }
        }
    }

    //-------------------------------------------------------------------------------------------------------
    public void updateView_widget(RemoteViews rview,boolean flag_fullPaint)
    {
        if (flag_fullPaint)
        {
            //update fontsizes
            updateView_widget_autoSizeText(rview);

            //update background color
            int newcolor = prefhelper.calcModeColor(currentMode);
            // Calls setBackgroundColor on the layout, replacing its whole background with a flat
            // color.
            rview.setInt(R.id.layout_mode, "setBackgroundColor", newcolor);

            // modelabel
            rview.setTextViewText(R.id.textview_modelabel, calcModeLabel());

            //points
            rview.setViewVisibility(R.id.layout_points,prefhelper.get_option_showscore()?View.VISIBLE:View.GONE);
        }

        //update timer label
        rview.setTextViewText(R.id.textview_modecounter,calcTimerString());

        //update points string
        rview.setTextViewText(R.id.textview_pointsvalue, getPointsString());
    }




    public void updateView_widget_autoSizeText(RemoteViews rview)
    {
        float userfontscale = (float) get_prefhelper().get_option_widget_fontscale();
        // Example: an option of 150 gives 1.5, so the counter is 48 dp, the label 27 dp and the
        // points 18 dp.
        userfontscale/=100.0;//since it is a percentage, scale by percentage number
        {
            // A floor of 0.02 keeps very small or negative options from producing zero or negative
            // text sizes; an option of 1 becomes 0.02, a 0.64 dp counter.
            if (userfontscale<0.02) userfontscale=(float)0.02;

            // RemoteViews.setTextViewTextSize exists from API 16, so older devices keep the
            // widget's layout text sizes.
            if(android.os.Build.VERSION.SDK_INT>=16)//only work in JELLY BEAN and above
            {
                rview.setTextViewTextSize(R.id.textview_modecounter, TypedValue.COMPLEX_UNIT_DIP, widgetfontsizedp_default_modecounter*userfontscale);
                rview.setTextViewTextSize(R.id.textview_modelabel, TypedValue.COMPLEX_UNIT_DIP, widgetfontsizedp_default_modelabel*userfontscale);
                rview.setTextViewTextSize(R.id.textview_pointslabel, TypedValue.COMPLEX_UNIT_DIP,widgetfontsizedp_default_points*userfontscale);
                rview.setTextViewTextSize(R.id.textview_pointsvalue, TypedValue.COMPLEX_UNIT_DIP,widgetfontsizedp_default_points*userfontscale);
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    public long get_nowtime()
    {
        return(ETimerManager.get_nowtime());
    }

    //---------------------------------------------------------------------------------------------
    public long get_apparentTime()
    {
        long nowtime=get_nowtime();
        long deltaTime = nowtime-apparentStartTime;
        // With a factor of 1 this equals real time. Example: a factor of 60 with 2 real minutes
        // since apparentStartTime returns apparentStartTime plus 120 minutes, so modes end sixty
        // times faster.
        return(apparentStartTime+deltaTime*apparentSpeedupFactor);
    }
}
