package com.fenlevik.days_to;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

import widget.WidgetRemoteViewsFactory;

public final class MyWidgetRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A missing "appWidgetId" extra yields INVALID_APPWIDGET_ID, which is passed on to the
        // factory unchanged.
        int widgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        return new WidgetRemoteViewsFactory(getApplicationContext(), intent, widgetId);
    }
}
