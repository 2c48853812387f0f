package com.fenlevik.days_to;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class WidgetConfigurationActivity extends Activity {
    public int widgetId;

    /**
     * Maps AppWidgetProvider to 0, AppWidgetProviderSmall to 2 and AppWidgetProviderSecond to 1.
     * Any other provider also gets 0, so it looks like the main one.
     */
    public final int getWidgetType() {
        AppWidgetProviderInfo appWidgetInfo = AppWidgetManager.getInstance(this).getAppWidgetInfo(this.widgetId);
        ComponentName provider = appWidgetInfo.provider;
        Intrinsics.checkNotNullExpressionValue(provider, "provider");
        if (matchesProvider(provider, AppWidgetProvider.class)) {
            return 0;
        }
        ComponentName provider2 = appWidgetInfo.provider;
        Intrinsics.checkNotNullExpressionValue(provider2, "provider");
        if (matchesProvider(provider2, AppWidgetProviderSmall.class)) {
            return 2;
        }
        ComponentName provider3 = appWidgetInfo.provider;
        Intrinsics.checkNotNullExpressionValue(provider3, "provider");
        return matchesProvider(provider3, AppWidgetProviderSecond.class) ? 1 : 0;
    }

    /**
     * Only the class name is compared; the component's package is ignored.
     */
    public final boolean matchesProvider(ComponentName componentName, Class<?> providerClass) {
        return Intrinsics.areEqual(componentName.getClassName(), providerClass.getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("WidgetConfigurationActivity", "onCreate");
        Intent intent = getIntent();
        BaseBundle extras;
        this.widgetId = (intent == null || (extras = intent.getExtras()) == null) ? 0 : extras.getInt("appWidgetId", 0);
        if (this.widgetId == 0) {
            // RESULT_CANCELED, so the host drops the widget when no id was supplied.
            setResult(0);
        } else {
            int widgetType = getWidgetType();
            Log.d("WidgetConfigurationActivity", "Widget Type: " + widgetType);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            Intrinsics.checkNotNull(appWidgetManager);
            // The widget is drawn here because the host sends no first update to widgets that have
            // a configuration activity.
            AppWidgetProvider.WidgetUpdater.update(this, appWidgetManager, this.widgetId);
            Intent resultValue = new Intent().putExtra("appWidgetId", this.widgetId);
            Intrinsics.checkNotNullExpressionValue(resultValue, "putExtra(...)");
            // RESULT_OK must carry the same widget id, or the host does not keep the widget.
            setResult(-1, resultValue);
            Intent intent2 = new Intent(this, MainActivity.class);
            intent2.setFlags(268435456);
            intent2.setAction("es.antonborri.home_widget.action.LAUNCH");
            intent2.setData(Uri.parse("homeWidgetExample://message?" + this.widgetId + "/" + widgetType));
            startActivity(intent2);
        }
        // Runs on both paths, so this activity never stays on screen.
        finish();
    }
}
