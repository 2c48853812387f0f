// Stand-in for the home_widget Flutter plugin's provider base, which no registry here serves:
// an AppWidgetProvider that hands each update to onUpdate with the widgets' stored settings.
package es.antonborri.home_widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.SharedPreferences

abstract class HomeWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        onUpdate(context, appWidgetManager, appWidgetIds,
            context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE))
    }

    abstract fun onUpdate(context: Context, appWidgetManager: AppWidgetManager,
                          appWidgetIds: IntArray, widgetData: SharedPreferences)
}
