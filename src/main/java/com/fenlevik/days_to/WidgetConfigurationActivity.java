/*
 * Handles configuration of a newly placed home-screen widget. It reads the widget id from the
 * launch extras and cancels if none is given. Otherwise it classifies the widget by its provider
 * class, refreshes it through WidgetUpdater, reports success with the id, and opens MainActivity
 * with a URI carrying the id and type. getWidgetType reads the widgetId field, so onCreate must
 * set it first.
 */
package com.fenlevik.days_to;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public final class WidgetConfigurationActivity extends Activity {
    public int widgetId;

    /**
     * Maps the provider to a type code: AppWidgetProvider gives 0, AppWidgetProviderSmall gives 2,
     * AppWidgetProviderSecond gives 1, and any other provider also gives 0.
     */
    public final int getWidgetType() {
        AppWidgetProviderInfo appWidgetInfo = AppWidgetManager.getInstance(this).getAppWidgetInfo(this.widgetId);
        ComponentName provider = appWidgetInfo.provider;
        if (matchesProvider(provider, AppWidgetProvider.class)) {
            return 0;
        }
        if (matchesProvider(provider, AppWidgetProviderSmall.class)) {
            return 2;
        }
        return matchesProvider(provider, AppWidgetProviderSecond.class) ? 1 : 0;
    }

    public final boolean matchesProvider(ComponentName componentName, Class<?> providerClass) {
        // Compares fully qualified names, so a class with the same simple name in another package
        // does not match.
        return componentName.getClassName().equals(providerClass.getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("WidgetConfigurationActivity", "onCreate");
        Intent intent = getIntent();
        Bundle extras;
        // A missing intent, missing extras or missing key all fall back to INVALID_APPWIDGET_ID.
        this.widgetId = (intent == null || (extras = intent.getExtras()) == null)
                ? AppWidgetManager.INVALID_APPWIDGET_ID
                : extras.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        if (this.widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // The host drops the widget when no id was supplied.
            setResult(RESULT_CANCELED);
        } else {
            int widgetType = getWidgetType();
            Log.d("WidgetConfigurationActivity", "Widget Type: " + widgetType);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            AppWidgetProvider.WidgetUpdater.update(this, appWidgetManager, this.widgetId);
            Intent resultValue = new Intent().putExtra("appWidgetId", this.widgetId);
            setResult(RESULT_OK, resultValue);
            Intent launchIntent = new Intent(this, MainActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.setAction("es.antonborri.home_widget.action.LAUNCH");
            launchIntent.setData(Uri.parse("homeWidgetExample://message?" + this.widgetId + "/" + widgetType));
            startActivity(launchIntent);
        }
        // Runs on both branches, so the host receives the result just set.
        finish();
    }
}
