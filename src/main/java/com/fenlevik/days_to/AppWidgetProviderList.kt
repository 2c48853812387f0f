package com.fenlevik.days_to

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import androidx.core.graphics.ColorUtils
import es.antonborri.home_widget.HomeWidgetLaunchIntent
import es.antonborri.home_widget.HomeWidgetProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import widgetitem.EXTRA_ITEM

class AppWidgetProviderList : HomeWidgetProvider() {
    override fun onUpdate(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray, widgetData: SharedPreferences
    ) {   CoroutineScope(Dispatchers.IO).launch{
        // This runs on an IO coroutine, so onUpdate returns before any widget is drawn. The flag
        // is read from a different preference file than widgetData, and only its presence is
        // checked, never its value.
        val sharedPref = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        if (!sharedPref.contains("flutter.DaysToKeyUniqueP")) {
            // The key is missing: every widget shows the upgrade layout
            for (widgetId in appWidgetIds) {
                // Getting HomeWidgetPlugin action to launch app on purchase upgrade
                val pendingIntent: PendingIntent =
                    HomeWidgetLaunchIntent.getActivity(
                        context, MainActivity::class.java,
                        Uri.parse("homeWidgetExample://message?pro")
                    )
                // Getting a reference to RemoteViews of our Widget
                val views: RemoteViews = RemoteViews(
                    context.packageName,
                    R.layout.widget_layout_list_free
                ).apply {
                    setOnClickPendingIntent(R.id.upgradeButton, pendingIntent)
                }
                // Telling AppWidgetManager to update current widget id
                appWidgetManager.updateAppWidget(widgetId, views)
            }
            // This ends only the coroutine; widgets with no stored flag never get the list layout.
            return@launch
        } else {
            Log.d("onReceive", "updated")
            val pendingIntent: PendingIntent = HomeWidgetLaunchIntent.getActivity(
                context, MainActivity::class.java,
                Uri.parse("homeWidgetExample://message?addEvent")
            )
            // Perform this loop procedure for each widget that belongs to this provider
            for (widgetId in appWidgetIds) {

                // The try is per widget, so a bad color string only skips that widget and the loop
                // continues.
                try {
                    // A missing color falls back to "", which skips all coloring below; a missing
                    // opacity falls back to 1.
                    val backgroundColor = widgetData.getString("$widgetId" + "backgroundColor", "")
                    val color = widgetData.getString("$widgetId" + "primaryColor", "")
                    val opacity = widgetData.getInt("$widgetId" + "opacity", 1)

                    // Build and apply the widget views on the main dispatcher
                    withContext(Dispatchers.Main) {
                        // Getting HomeWidgetPlugin action to launch app on widget click
                        val customizePendingIntent: PendingIntent = HomeWidgetLaunchIntent.getActivity(
                            context, MainActivity::class.java,
                            Uri.parse("homeWidgetExample://message?$widgetId/3")
                        )

                        val intent = Intent(context, MyWidgetRemoteViewsService::class.java)
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                        // Setting the data URI to the intent's own URI form makes each widget's
                        // adapter intent distinct, since extras are ignored when intents are
                        // compared; without it every widget could share one list factory.
                        intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))

                        // This section makes it possible for items to have individualized behavior.
                        // It does this by setting up a pending intent template. Individuals items
                        // of a collection cannot set up their own pending intents. Instead, the
                        // collection as a whole sets up a pending intent template, and the
                        // individual items set a fillInIntent to create unique behavior on an
                        // item-by-item basis.
                        val toggleIntent = Intent(context, AppWidgetProviderList::class.java).apply {
                            action =
                                "com.fenlevik.days_to.ACTION_TOGGLE_LOGO_VISIBILITY"
                            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                            // As with the adapter intent, the data URI keeps each widget's
                            // PendingIntent separate; with request code 1 for all widgets they
                            // would otherwise collapse into one carrying a single widget id.
                            data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
                        }

                        // FLAG_MUTABLE is required so each list item's fill-in intent can add
                        // EXTRA_ITEM to this template.
                        val toggleLogoPendingIntent = PendingIntent.getBroadcast(
                            context,
                            1, toggleIntent,
                            PendingIntent.FLAG_MUTABLE
                        )
                        val views: RemoteViews = RemoteViews(
                            context.packageName,
                            R.layout.widget_layout_list
                        ).apply {
                            setRemoteAdapter(R.id.widget_list_view, intent)
                            // The empty view shows whenever the adapter reports zero items.
                            setEmptyView(R.id.widget_list_view, R.id.empty_view)
                            // Only backgroundColor is checked, so primaryColor must also be a
                            // parseable color here, or parseColor throws and this widget is not
                            // updated.
                            if(backgroundColor != ""){
                                setInt(R.id.iv_dim, "setBackgroundColor", ColorUtils.setAlphaComponent(Color.parseColor(backgroundColor), opacity))
                                setTextColor(R.id.time,
                                    Color.parseColor(color)
                                )
                                setTextColor(R.id.currentDate,
                                    Color.parseColor(color)
                                )
                                setInt(R.id.custimozeButton, "setColorFilter", Color.parseColor(color))
                                setInt(R.id.imageButton, "setColorFilter", Color.parseColor(color))
                                setInt(R.id.list_item_root, "setBackgroundColor", ColorUtils.setAlphaComponent(Color.parseColor(backgroundColor), opacity))
                            }
                            setPendingIntentTemplate(R.id.widget_list_view, toggleLogoPendingIntent)

                            setOnClickPendingIntent(R.id.imageButton, pendingIntent)

                            setOnClickPendingIntent(R.id.custimozeButton, customizePendingIntent)

                        }

                        appWidgetManager.updateAppWidget(widgetId, views)
                    }
                    // Telling AppWidgetManager that the list data of this widget changed
                    appWidgetManager.notifyAppWidgetViewDataChanged(intArrayOf(widgetId), R.id.widget_list_view)
                } catch (e: Exception) {
                    // Handle the exception if it occurs
                    e.printStackTrace()
                }
            }
        }}
    }

    override fun onAppWidgetOptionsChanged(
        context: Context?,
        manager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        super.onAppWidgetOptionsChanged(context, manager, appWidgetId, newOptions)
        // When the widget size is changed, update its content
        val widgetData = context!!.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        // Update the widget's content
        onUpdate(context, manager!!, intArrayOf(appWidgetId), widgetData)
    }
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("onReceive",intent.action.toString())
        if (intent.action == "com.fenlevik.days_to.ACTION_TOGGLE_LOGO_VISIBILITY") {
            val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            // Falls back to -1 when the tapped item set no index, and -1 is still sent in the
            // launch URI.
            val viewIndex = intent.getIntExtra(EXTRA_ITEM, -1)
            Log.d("onReceive","appWidgetId $appWidgetId")
            Log.d("onReceive",viewIndex.toString())
            val launchIntent = Intent(context, MainActivity::class.java).apply {
                // Starting an activity from a receiver context needs a new task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                action = "es.antonborri.home_widget.action.LAUNCH"
                data = Uri.parse("homeWidgetExample://message?goTo/$viewIndex")
            }
            context.startActivity(launchIntent)
        }
        // Called for every action so the base provider still dispatches its normal widget updates.
        super.onReceive(context, intent)
    }
}
