package com.quabevan.codybones;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Feeds a list widget's entries (for a provider whose program_flag_use_entrymanager is on).
 */
public class CodyBonesRemoteViewService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return null; //the entries' factory comes with the list layer
    }
}
