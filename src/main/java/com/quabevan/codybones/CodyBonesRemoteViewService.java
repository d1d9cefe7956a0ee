/*
 * Serves the rows of list widgets, with one factory tied to each widget id. On every
 * onDataSetChanged the factory builds a fresh manager from makeEntryManager, sets it up with the
 * widget's own preference file and loads the shared data file. It then flattens the chosen
 * sections into three parallel lists (rows, rowsections, rowsectionguids) that stay index-aligned,
 * and getViewAt and makeFillInIntent read them by the position the host asks for.
 */
package com.quabevan.codybones;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

/**
 * Feeds a list widget's entries (for a provider whose program_flag_use_entrymanager is on).
 */
public class CodyBonesRemoteViewService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // An intent without an id yields INVALID_APPWIDGET_ID, and the preference file name is
        // then built from that value.
        return new EntryRemoteViewsFactory(getApplicationContext(), intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
    }

    //the manager whose data file the widget lists
    public EntryManagerL makeEntryManager() {
        return new EntryManagerL();
    }

    /**
     * The rows of the widget's root section (option_widget_root_guidstr), or of every section but
     * Reminders when none is set, read from the data file with the widget's own options. Each row
     * carries the fill-in extras a list click hands to the main activity.
     */
    class EntryRemoteViewsFactory implements RemoteViewsFactory {
        Context context;
        int widgetId;
        EntryManagerL emanager = null;
        ArrayList<EntryObject> rows = new ArrayList<EntryObject>();
        ArrayList<SectionObject> rowsections = new ArrayList<SectionObject>();
        ArrayList<String> rowsectionguids = new ArrayList<String>();

        EntryRemoteViewsFactory(Context p_context, int p_widgetId) {
            context = p_context;
            widgetId = p_widgetId;
        }

        public void onCreate() {
        }

        public void onDataSetChanged() {
            emanager = makeEntryManager();
            // No activity and no view groups, so nothing is drawn; false marks the manager as a
            // widget's rather than the main app's.
            emanager.init(null, "CodyBonesRemoteViewService", null, null, context, EntryManagerL.get_default_datafilename(context), false);
            emanager.set_prefFileName(CbUtils.calc_WidgetPrefFileName(widgetId));
            // Caching here, after the widget's file name is set and before postInit, makes
            // postInit skip its own read, so the widget's options stay in effect instead of the
            // app defaults.
            emanager.cachePreferences();
            emanager.postInit();
            emanager.simpleWidgetSetupLoadData();
            emanager.rebuildSections();

            // All three lists are cleared together so a repeated refresh adds no duplicates and
            // their indexes keep lining up.
            rows.clear();
            rowsections.clear();
            rowsectionguids.clear();
            String rootguid = context.getSharedPreferences(CbUtils.calc_WidgetPrefFileName(widgetId), Context.MODE_PRIVATE)
                    .getString(context.getString(R.string.option_widget_root_guidstr), "");
            for (SectionObject section : emanager.get_sections()) {
                // With no root set, every section but the one with the reminders guid is listed.
                // With a root set, only the section with that guid is listed, so a guid that
                // matches no section gives an empty list.
                boolean wanted = rootguid.equals("") ? !section.get_guidstring().equals(emanager.get_specialsectionguid_reminders())
                        : section.get_guidstring().equals(rootguid);
                if (!wanted) continue;
                EntryObjectListA entries = section.get_containedentrycache();
                for (int i = 0; i < entries.size(); i++) {
                    rows.add(entries.get(i));
                    rowsections.add(section);
                    // The section guid a click carries comes from this lookup with the entry and
                    // its index, not from the listed section's own guid.
                    rowsectionguids.add(section.findTrueSectionGuidstrContainingEntryObject(entries.get(i), i));
                }
            }
        }

        public void onDestroy() {
            rows.clear();
        }

        public int getCount() {
            return rows.size();
        }

        public RemoteViews getViewAt(int position) {
            EntryObject eobj = rows.get(position);
            RemoteViews view = eobj.buildLayoutView_Remote(context);
            eobj.fillViewWithData_Remote(view, false);
            view.setOnClickFillInIntent(R.id.layout_entryrow, makeFillInIntent(position));
            return view;
        }

        //what a click on the row adds to the provider's list-click intent
        Intent makeFillInIntent(int position) {
            Intent fillin = new Intent();
            fillin.putExtra(context.getString(R.string.widgetExtraVarname_EntryGuid), rows.get(position).get_guidstring());
            fillin.putExtra(context.getString(R.string.widgetExtraVarname_SectionGuid), rowsectionguids.get(position));
            fillin.putExtra(context.getString(R.string.widgetExtraVarname_SectionLabel), rowsections.get(position).get_displaylabel());
            fillin.putExtra(context.getString(R.string.widgetExtraVarname_wantsRemoteViewPopup), true);
            return fillin;
        }

        public RemoteViews getLoadingView() {
            // Null lets the host show its default loading view.
            return null;
        }

        //each entry type has up to two widget row layouts
        public int getViewTypeCount() {
            // With 3 entry types this gives 2*3+1 = 7. Before the first refresh (emanager null),
            // or with no types, it gives 2*1+1 = 3.
            return 2 * Math.max(1, (emanager == null) ? 1 : emanager.get_entrytypes().size()) + 1;
        }

        public long getItemId(int position) {
            return position;
        }

        public boolean hasStableIds() {
            // Item ids are only positions, which shift when entries change, so they are reported
            // as unstable.
            return false;
        }
    }
}
