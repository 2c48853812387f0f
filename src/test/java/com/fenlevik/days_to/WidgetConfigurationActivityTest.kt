/*
 * Runs WidgetConfigurationActivity as a launcher does after placing each countdown kind, and
 * checks its OK result, the app it opens and the widget's redraw in that kind's own layout. A
 * configure intent without a widget id must end in a cancelled result with nothing opened.
 */
package com.fenlevik.days_to

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetConfigurationActivityTest {

    private fun place(intent: Intent) =
        Robolectric.buildActivity(WidgetConfigurationActivity::class.java, intent).setup().get()

    @Test
    fun placedWidgetIsDrawnByItsOwnProviderAndTheAppOpens() {
        // The third value is the kind number that ends the opened uri and picks the expected
        // visibility: 0 main, 1 second, 2 small.
        val kinds = listOf(
            Triple(AppWidgetProvider::class.java, R.layout.widget_layout, 0),
            Triple(AppWidgetProviderSecond::class.java, R.layout.widget_layout_second, 1),
            Triple(AppWidgetProviderSmall::class.java, R.layout.widget_layout_small, 2))
        for ((provider, layout, type) in kinds) {
            // Drawn once with no settings, as the launcher binds it; the settings come after
            val id = widgets.createWidget(provider, layout)
            awaitWidget(id) { it.shown(R.id.logo) }
            // Gives the id its provider in the manager, as a bound widget has.
            widgets.putWidgetInfo(id, AppWidgetProviderInfo().apply { this.provider = ComponentName(app, provider) })
            // A date two days ahead, so the redraw shows a count in iv_difference.
            widgetData.edit().putString("${id}eventTitle", "Party").putString("${id}date", dateIn(2)).commit()

            val activity = place(Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))

            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
            assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
            assertTrue(activity.isFinishing)
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, opened.component!!.className)
            // The uri carries the widget id, then the kind: message?5/1 for widget 5 of the second
            // kind.
            assertEquals(Uri.parse("homeWidgetExample://message?$id/$type"), opened.data)
            val view = awaitWidget(id) { it.shown(R.id.iv_difference) }
            // Drawn in its own layout: the main widget shows the days label, the second style
            // hides it, the small has none
            assertEquals(listOf(View.VISIBLE, View.GONE, null)[type], view.findViewById<View>(R.id.iv_days_to)?.visibility)
        }
    }

    @Test
    fun placementWithoutAnIdIsCancelled() {
        val activity = place(Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE))

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        // nextStartedActivity gives null when no activity was started.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
