package com.quabevan.feastdayfastday;

import com.quabevan.codybones.CodyBonesRemoteViewService;

//FeastDayFastDay's registration of the framework's list widget service
public class RemoteViewsService_App extends CodyBonesRemoteViewService {
}
