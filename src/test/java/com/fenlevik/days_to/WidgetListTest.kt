/*
 * Tests the list widget and its row factory. Without the purchase flag in
 * FlutterSharedPreferences, the widget shows only an upgrade button; with it, the list, its
 * colours and its buttons. Rows are built from the factory as the host builds them and are checked
 * for title, count label and colour, and a tapped row must open the app at that row's index. The
 * "1" keys assume that the first widget placed in a test gets id 1.
 */
package com.fenlevik.days_to

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetListTest {

    /** Only a test sets the purchase flag; nothing in the project does. */
    private fun buy() {
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.DaysToKeyUniqueP", true).commit()
    }

    private fun placeList(): Pair<Int, View> {
        val id = widgets.createWidget(AppWidgetProviderList::class.java, R.layout.widget_layout_list)
        // The list gets an item click listener only once its click template is set, so this waits
        // for the bought layout rather than the upgrade one.
        return id to awaitWidget(id) { it.findViewById<ListView>(R.id.widget_list_view)?.onItemClickListener != null }
    }

    /**
     * Throws if the view has no such child.
     */
    private fun View.text(id: Int): TextView = findViewById(id)!!

    @Test
    fun withoutThePurchaseTheListOffersTheUpgrade() {
        val id = widgets.createWidget(AppWidgetProviderList::class.java, R.layout.widget_layout_list)
        val view = awaitWidget(id) { it.findViewById<View>(R.id.upgradeButton) != null }

        // The upgrade layout has no list at all.
        assertNull(view.findViewById(R.id.widget_list_view))
        assertEquals(Uri.parse("homeWidgetExample://message?pro"), view.tap(R.id.upgradeButton).data)
    }

    @Test
    fun boughtListTakesItsColoursAndButtons() {
        buy()
        widgetData.edit().putString("1backgroundColor", "#102030").putString("1primaryColor", "#FFEE00")
            .putInt("1opacity", 200).commit()

        val (id, view) = placeList()

        // Opacity 200 becomes the alpha of "#102030".
        assertEquals(Color.argb(200, 0x10, 0x20, 0x30), (view.image(R.id.iv_dim).background as ColorDrawable).color)
        assertEquals(Color.parseColor("#FFEE00"), view.text(R.id.time).currentTextColor)
        assertEquals(Color.parseColor("#FFEE00"), view.text(R.id.currentDate).currentTextColor)
        assertEquals(Uri.parse("homeWidgetExample://message?addEvent"), view.tap(R.id.imageButton).data)
        // Ends in the widget id and 3, the list's kind number.
        assertEquals(Uri.parse("homeWidgetExample://message?$id/3"), view.tap(R.id.custimozeButton).data)
    }

    @Test
    fun rowsShowEachEventWithItsCountAndNoneForMissingOrMalformedEvents() {
        // No purchase is needed here: the factory is asked for rows directly, for widget 1, so the
        // "1" keys apply.
        widgetData.edit().putString("days_to_lang", "Days left").putString("today_lang", "Now")
            .putString("1backgroundColor", "#102030").putString("1primaryColor", "#FFEE00").putInt("1opacity", 200)
            .putString("events", """[{"eventTitle":"Trip","date":"${dateIn(2)}"},
                {"eventTitle":"Party","date":"${dateIn(0)}"},{"eventTitle":"Exam","date":"${dateIn(-1)}"}]""")
            .commit()

        val factory = listRows(1)
        val parent = FrameLayout(app)
        val shown = List(factory.count) { factory.row(it, parent) }

        assertEquals(listOf("Trip", "Party", "Exam"), shown.map { it.text(R.id.item_title).text.toString() })
        // Two days ahead gives "2 Days left", today the today label, and yesterday, at -1, an
        // empty label.
        assertEquals(listOf("2 Days left", "Now", ""), shown.map { it.text(R.id.item_days).text.toString() })
        assertEquals(Color.argb(200, 0x10, 0x20, 0x30), (shown[0].background as ColorDrawable).color)
        assertEquals(Color.parseColor("#FFEE00"), shown[0].text(R.id.item_title).currentTextColor)

        // A null removes the key, so the "[]" default is read; bad JSON and an entry without a
        // date both throw while parsing, and each case must give no rows.
        for (events in listOf(null, "not json", """[{"eventTitle":"Trip"}]""")) {
            widgetData.edit().putString("events", events).commit()
            factory.onDataSetChanged()
            assertEquals(0, factory.count)
        }
    }

    @Test
    fun tappingARowOpensThatEvent() {
        buy()
        widgetData.edit().putString("events", """[{"eventTitle":"Trip","date":"${dateIn(2)}"},
            {"eventTitle":"Party","date":"${dateIn(3)}"}]""").commit()
        val (id, view) = placeList()
        val list = view.findViewById<ListView>(R.id.widget_list_view)!!
        list.fillFrom(listRows(id))
        // Laid out at 400 by 400 so the rows exist as children; without a layout, getChildAt(1)
        // would be null.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 400, 400)

        // Taps the second row, whose fill-in intent carries index 1, the number the expected uri
        // ends with.
        list.performItemClick(list.getChildAt(1), 1, 1)
        val opened = openedActivity()

        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals(Uri.parse("homeWidgetExample://message?goTo/1"), opened.data)
    }

    @Test
    fun resizedListIsRedrawnWithTheStoredSettings() {
        buy()
        val id = placeList().first
        widgetData.edit().putString("${id}backgroundColor", "#00FF00").putString("${id}primaryColor", "#000000")
            .putInt("${id}opacity", 255).commit()

        // An options change with an empty bundle, as a resize sends, goes to the widget's own
        // provider.
        widgets.getAppWidgetProviderFor(id).onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, Bundle()))

        // Color.GREEN is opaque "#00FF00", so the wait ends only on a redraw that read the
        // settings stored after placing.
        awaitWidget(id) { (it.image(R.id.iv_dim).background as? ColorDrawable)?.color == Color.GREEN }
    }
}
