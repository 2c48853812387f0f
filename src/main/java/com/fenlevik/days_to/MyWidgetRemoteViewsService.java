package com.fenlevik.days_to;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

import widget.WidgetRemoteViewsFactory;

import kotlin.jvm.internal.Intrinsics;

public final class MyWidgetRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        // A missing "appWidgetId" extra yields 0, the platform's invalid widget id, which is
        // passed on to the factory unchanged.
        int intExtra = intent.getIntExtra("appWidgetId", 0);
        Object companion = WidgetRemoteViewsFactory.Companion;
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        return new WidgetRemoteViewsFactory(applicationContext, intent, intExtra);
    }
}
