// Stand-in for the home_widget Flutter plugin's launch intent, which no registry here serves:
// a PendingIntent that opens the given activity with the plugin's LAUNCH action and the uri.
package es.antonborri.home_widget

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

object HomeWidgetLaunchIntent {
    /**
     * uri has no default here, unlike the plugin's getActivity, where it defaults to null.
     */
    fun <T : Activity> getActivity(context: Context, activityClass: Class<T>, uri: Uri?): PendingIntent {
        val intent = Intent(context, activityClass).apply {
            data = uri
            action = "es.antonborri.home_widget.action.LAUNCH"
        }
        return PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
