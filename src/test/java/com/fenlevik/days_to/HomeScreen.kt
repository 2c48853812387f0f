/*
 * Reads a JSON settings file into HomeWidgetPreferences, then places the four widget kinds as ids
 * 1 to 4 in Robolectric's AppWidgetManager, so per-widget keys in that file, such as
 * "1primaryColor", must use those ids. A kind without a configure activity gets one update
 * broadcast; the others run WidgetConfigurationActivity and are dropped if it cancels. Once all
 * are placed, it waits for each view, fills the list widget's rows from its service, lays each
 * view out at its provider's minimum size and writes target/widgets/widget-N.png.
 */
package com.fenlevik.days_to

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.ListView
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.xmlpull.v1.XmlPullParser
import java.io.File

/**
 * The start: does a launcher's part on Robolectric. It stores the settings file's entries as the
 * app's UI does, places one widget of each kind (ids 1 to 4), and saves each one as a PNG.
 * Not part of the test run: `mvn test -Dtest=HomeScreen [-Dwidgets=FILE]`.
 */
@RunWith(RobolectricTestRunner::class)
// A phone's screen density: the providers place text with pixel offsets meant for one
@Config(qualifiers = "xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeScreen {

    @Test
    fun placeWidgets() {
        // The path is relative to the working directory, so the default holds when run from the
        // module root.
        val settings = JSONObject(File(System.getProperty("widgets", "src/test/resources/home-screen.json")).readText())
        val editor = widgetData.edit()
        for (key in settings.keys()) {
            // JSONObject returns small whole numbers as Int, so values such as opacity can be read
            // with getInt; a Long, Double, boolean, array or object is stored as its text.
            when (val value = settings.get(key)) {
                is Int -> editor.putInt(key, value)
                // Strings as they are, and events as the JSON text that the app's UI stores
                else -> editor.putString(key, value.toString())
            }
        }
        // commit writes at once, so every entry is stored before the first provider or
        // configuration runs.
        editor.commit()

        // The list order fixes the ids: AppWidgetProvider 1, Second 2, Small 3, List 4; a
        // cancelled one leaves a gap rather than shifting the rest.
        val placed = listOf(AppWidgetProvider::class.java, AppWidgetProviderSecond::class.java,
            AppWidgetProviderSmall::class.java, AppWidgetProviderList::class.java).mapIndexedNotNull { index, provider ->
            val info = providerInfo(ComponentName(app, provider))
            val id = index + 1
            widgets.putWidgetInfo(id, info)
            // configure is null when the provider XML names no configure attribute.
            if (info.configure == null) {
                // The system's first update for a bound widget that needs no configuration, to its
                // provider alone
                provider.getDeclaredConstructor().newInstance().onReceive(app,
                    Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, provider)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
            } else {
                // setup() runs create, start and resume, so the activity has set its result, and
                // may have finished, before it is read.
                val configure = Robolectric.buildActivity(WidgetConfigurationActivity::class.java,
                    Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
                if (shadowOf(configure).resultCode != Activity.RESULT_OK) {
                    println("widget $id ${provider.simpleName}: not placed, its configuration was cancelled")
                    return@mapIndexedNotNull null
                }
            }
            Triple(id, info, provider)
        }

        // All are drawn before any is pictured: Robolectric builds each one's views on the
        // thread that updates it
        val views = placed.map { (id) -> awaitWidget(id) { drawn(it) } }
        val out = File("target/widgets").apply { mkdirs() }
        // views was mapped from placed, so the two line up by index.
        for ((view, placement) in views.zip(placed)) {
            val (id, info, provider) = placement
            // Only the list layout has this view; the other kinds skip the call.
            view.findViewById<ListView>(R.id.widget_list_view)?.fillFrom(listRows(id))
            val picture = File(out, "widget-$id.png")
            // PNG is lossless, so the quality of 100 has no effect; use closes the stream.
            picture.outputStream().use { render(view, info).compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("widget $id ${provider.simpleName}: ${picture.path}")
        }
    }

    /** The provider info that the app declares for its receiver, as a launcher reads it. */
    private fun providerInfo(component: ComponentName): AppWidgetProviderInfo {
        // Without GET_META_DATA the receiver's metaData is not filled in.
        val receiver = app.packageManager.getReceiverInfo(component, PackageManager.GET_META_DATA)
        val parser = app.resources.getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
        // Skips to the root element, whose attributes are read below.
        while (parser.next() != XmlPullParser.START_TAG) continue
        // obtainAttributes expects attribute ids in ascending order, so the array is sorted and
        // each value is found by its index there.
        val attrs = intArrayOf(android.R.attr.minWidth, android.R.attr.minHeight,
            android.R.attr.initialLayout, android.R.attr.configure).sortedArray()
        val values = app.resources.obtainAttributes(parser, attrs)
        return AppWidgetProviderInfo().apply {
            provider = component
            // Dimensions come back in pixels at xxhdpi, three per dp: 110dp gives 330.
            minWidth = values.getDimensionPixelSize(attrs.indexOf(android.R.attr.minWidth), 0)
            minHeight = values.getDimensionPixelSize(attrs.indexOf(android.R.attr.minHeight), 0)
            initialLayout = values.getResourceId(attrs.indexOf(android.R.attr.initialLayout), 0)
            // The attribute holds a class name; when it is absent this gives null and the update
            // path is taken.
            configure = values.getString(attrs.indexOf(android.R.attr.configure))?.let { ComponentName(app, it) }
            values.recycle()
        }
    }

    /** The countdowns show a count or the logo; the list shows its rows or the upgrade. */
    private fun drawn(view: View): Boolean =
        view.findViewById<View>(R.id.upgradeButton) != null ||
            view.findViewById<ListView>(R.id.widget_list_view)?.onItemClickListener != null ||
            view.findViewById<View>(R.id.logo)?.visibility == View.VISIBLE ||
            view.findViewById<android.widget.ImageView>(R.id.iv_difference)?.drawable != null

    /**
     * A minimum width or height of 0 makes createBitmap throw.
     */
    private fun render(view: View, info: AppWidgetProviderInfo): Bitmap {
        view.measure(View.MeasureSpec.makeMeasureSpec(info.minWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(info.minHeight, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, info.minWidth, info.minHeight)
        // Runs work posted to the main thread before the view is drawn.
        shadowOf(Looper.getMainLooper()).idle()
        return Bitmap.createBitmap(info.minWidth, info.minHeight, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }
}
