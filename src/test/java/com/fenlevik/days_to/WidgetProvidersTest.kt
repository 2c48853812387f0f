/*
 * Places the three countdown kinds in Robolectric's AppWidgetManager with settings in
 * HomeWidgetPreferences, waits for each to be drawn, and compares the drawn images with what the
 * providers' own text renderers give for the same text, font, size and colour. createWidgets hands
 * out ids from 1 in order, so "2date" belongs to the second widget created in a test. The checks
 * cover the count and its label, the category icon, the background picture, the dim layer, the
 * logo shown without a future date, and the launch uri ending in widget id and kind number.
 */
package com.fenlevik.days_to

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetProvidersTest {

    /**
     * A 40 by 20 all-blue PNG under filesDir; the "background" setting holds a file path, and the
     * tests check its pixel at 0, 0.
     */
    private fun backgroundFile(): String {
        val file = File(app.filesDir, "background.png")
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            .compress(Bitmap.CompressFormat.PNG, 100, file.outputStream())
        return file.path
    }

    /**
     * The launch intent must carry the home_widget LAUNCH action besides the app's class and uri.
     */
    private fun assertOpens(intent: android.content.Intent, data: String) {
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("es.antonborri.home_widget.action.LAUNCH", intent.action)
        assertEquals(Uri.parse(data), intent.data)
    }

    @Test
    fun mainWidgetShowsTheEventAndOpensTheApp() {
        widgetData.edit().putString("1eventTitle", "Trip").putString("1date", dateIn(5))
            .putString("1category", "sport").putString("1background", backgroundFile())
            .putInt("1opacity", 100).putString("1color", "#FF0000").putString("1font", "lobster")
            .putString("days_to_lang", "Days left").commit()

        val id = widgets.createWidget(AppWidgetProvider::class.java, R.layout.widget_layout)
        // Drawing happens off the main thread, so the test waits for the title image.
        val view = awaitWidget(id) { it.bitmap(R.id.iv_title) != null }

        val provider = AppWidgetProvider()
        // sameAs compares size, config and every pixel, so font, size and colour must all match.
        assertTrue(view.bitmap(R.id.iv_title)!!.sameAs(provider.createTextBitmap(app, "Trip", "lobster", 14f, true, "#FF0000", true)))
        assertTrue(view.bitmap(R.id.iv_difference)!!.sameAs(provider.createTextBitmap(app, "5", "lobster", 52f, false, "#FF0000")))
        assertTrue(view.bitmap(R.id.iv_days_to)!!.sameAs(provider.createTextBitmap(app, "Days left", "lobster", 14f, false, "#FF0000")))
        // The category "sport" picks R.mipmap.sport.
        assertEquals(R.mipmap.sport, shadowOf(view.image(R.id.iv_image).drawable).createdFromResId)
        assertNotNull(view.image(R.id.iv_image).colorFilter)
        assertTrue(view.shown(R.id.iv_image_bg))
        assertEquals(Color.BLUE, view.bitmap(R.id.iv_image_bg)!!.getPixel(0, 0))
        // The dim layer is black, with the stored opacity, 100, as its alpha.
        assertEquals(Color.argb(100, 0, 0, 0), (view.image(R.id.iv_dim).background as ColorDrawable).color)
        assertFalse(view.shown(R.id.logo))
        // Kind 0 for the main widget.
        assertOpens(view.tap(R.id.widget_root), "homeWidgetExample://message?$id/0")
    }

    @Test
    fun mainWidgetCountsDaysLabelsThemAndShowsTheLogoWithoutAFutureDate() {
        // Widgets 1 to 4 get dates 3, 1, 0 and -2 days away; widget 5 gets none.
        widgetData.edit().putString("days_to_lang", "Days left").putString("day_to_lang", "Day left")
            .putString("today_lang", "Now").putString("1date", dateIn(3)).putString("2date", dateIn(1))
            .putString("3date", dateIn(0)).putString("4date", dateIn(-2)).commit()

        val ids = widgets.createWidgets(AppWidgetProvider::class.java, R.layout.widget_layout, 5)
        val views = ids.map { id -> awaitWidget(id) { it.bitmap(R.id.iv_title) != null || it.shown(R.id.logo) } }

        val provider = AppWidgetProvider()
        // With no font or colour stored, the expected text uses "medium" and an empty colour.
        fun text(text: String, size: Float) = provider.createTextBitmap(app, text, "medium", size, false, "")
        val (ahead, oneDay, today, past, noDate) = views
        assertTrue(ahead.bitmap(R.id.iv_difference)!!.sameAs(text("3", 52f)))
        assertTrue(ahead.bitmap(R.id.iv_days_to)!!.sameAs(text("Days left", 14f)))
        assertTrue(oneDay.bitmap(R.id.iv_difference)!!.sameAs(text("1", 52f)))
        assertTrue(oneDay.bitmap(R.id.iv_days_to)!!.sameAs(text("Day left", 14f)))
        // Today shows the today label in the count's place and hides the days label.
        assertTrue(today.bitmap(R.id.iv_difference)!!.sameAs(text("Now", 52f)))
        assertFalse(today.shown(R.id.iv_days_to))
        for (view in listOf(past, noDate)) {
            assertTrue(view.shown(R.id.logo) && view.shown(R.id.iv_logo))
            assertFalse(view.shown(R.id.iv_difference) || view.shown(R.id.iv_title) || view.shown(R.id.frame))
        }
        // With no opacity stored, the dim alpha is 125.
        assertEquals(Color.argb(125, 0, 0, 0), (noDate.image(R.id.iv_dim).background as ColorDrawable).color)
    }

    @Test
    fun unknownCategoryKeepsTheLayoutIconAndMalformedColourSkipsOnlyThatWidget() {
        // Widget 1 gets a colour that parseColor cannot read; widget 2 gets a category that no
        // icon is named for.
        widgetData.edit().putString("1date", dateIn(2)).putString("1color", "red-ish")
            .putString("2date", dateIn(2)).putString("2category", "unknown").commit()

        val (bad, good) = widgets.createWidgets(AppWidgetProvider::class.java, R.layout.widget_layout, 2).toList()
        // Only the good widget is awaited; by then the bad one must still have no count image.
        val view = awaitWidget(good) { it.bitmap(R.id.iv_difference) != null }

        // An unknown category leaves the icon R.mipmap.other.
        assertEquals(R.mipmap.other, shadowOf(view.image(R.id.iv_image).drawable).createdFromResId)
        assertNull(widgets.getViewFor(bad).bitmap(R.id.iv_difference))
    }

    @Test
    fun secondWidgetShowsTheEventOrAsksForOne() {
        // No category is stored, and the test expects R.mipmap.love for it.
        widgetData.edit().putString("1eventTitle", "Exam").putString("1date", dateIn(4))
            .putString("1color", "#00FF00").putString("1font", "cinzel").commit()

        val (withDate, noDate) = widgets.createWidgets(AppWidgetProviderSecond::class.java, R.layout.widget_layout_second, 2).toList()
        val view = awaitWidget(withDate) { it.bitmap(R.id.iv_title) != null }
        val empty = awaitWidget(noDate) { it.shown(R.id.logo) }

        val provider = AppWidgetProviderSecond()
        assertTrue(view.bitmap(R.id.iv_title)!!.sameAs(provider.createTextBitmap(app, "Exam", "cinzel", 14f, false, "#00FF00", true)))
        // The second kind draws its count at 36 rather than 52.
        assertTrue(view.bitmap(R.id.iv_difference)!!.sameAs(provider.createTextBitmap(app, "4", "cinzel", 36f, false, "#00FF00", false)))
        assertEquals(R.mipmap.love, shadowOf(view.image(R.id.iv_image).drawable).createdFromResId)
        assertFalse(view.shown(R.id.logo))
        // Kind 1 for the second widget.
        assertOpens(view.tap(R.id.widget_root), "homeWidgetExample://message?$withDate/1")

        assertTrue(empty.shown(R.id.iv_days_to))
        // Without a date, the days label shows a fixed prompt, while the count and title are
        // hidden.
        assertTrue(empty.bitmap(R.id.iv_days_to)!!.sameAs(provider.createTextBitmap(app, "Tap to select an event", "medium", 14f, false, "", false)))
        assertFalse(empty.shown(R.id.iv_difference) || empty.shown(R.id.iv_title))
    }

    @Test
    fun smallWidgetShowsDaysLeftTodayOrTheLogo() {
        // Widgets 1 to 3 get dates 6, 0 and -1 days away; widget 4 gets none.
        widgetData.edit().putString("1date", dateIn(6)).putString("1category", "snow")
            .putString("1background", backgroundFile()).putString("today_lang", "Now")
            .putString("2date", dateIn(0)).putString("3date", dateIn(-1)).commit()

        val ids = widgets.createWidgets(AppWidgetProviderSmall::class.java, R.layout.widget_layout_small, 4)
        val (ahead, today, past, noDate) = ids.map { id -> awaitWidget(id) { it.bitmap(R.id.iv_difference) != null || it.shown(R.id.logo) } }

        val provider = AppWidgetProviderSmall()
        // The small kind's images come from renderText, at 36.
        assertTrue(ahead.bitmap(R.id.iv_difference)!!.sameAs(provider.renderText(app, "6", "medium", 36f, false, "", false)))
        assertEquals(R.mipmap.snow, shadowOf(ahead.image(R.id.iv_image).drawable).createdFromResId)
        assertEquals(Color.BLUE, ahead.bitmap(R.id.iv_image_bg)!!.getPixel(0, 0))
        // Kind 2 for the small widget.
        assertOpens(ahead.tap(R.id.widget_root), "homeWidgetExample://message?${ids[0]}/2")
        assertTrue(today.bitmap(R.id.iv_difference)!!.sameAs(provider.renderText(app, "Now", "medium", 36f, false, "", false)))
        // Past and missing dates both show the logo and hide the count and the icon.
        for (view in listOf(past, noDate)) {
            assertTrue(view.shown(R.id.logo))
            assertFalse(view.shown(R.id.iv_difference) || view.shown(R.id.iv_image))
        }
    }
}
