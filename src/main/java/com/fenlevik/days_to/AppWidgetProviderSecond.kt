/*
 * Renders a countdown home-screen widget for every widget id it is given, reading that widget's
 * saved settings, counting the days from today to a stored date and drawing each text as a bitmap
 * in the chosen font. onUpdate does the reading, parsing, image decoding and text drawing on a
 * background coroutine, then switches to the main dispatcher to build RemoteViews and push them.
 * Each text shown by onUpdate becomes an image through createTextBitmap. A widget ends in one of
 * three states: no date (a tap prompt), a past date (logo with a fixed dim), or today or later
 * (count, title, category icon and optional background). An exception while handling one widget
 * skips it and leaves its previous content on screen.
 */
package com.fenlevik.days_to

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import es.antonborri.home_widget.HomeWidgetLaunchIntent
import es.antonborri.home_widget.HomeWidgetProvider

/**
 * A home_widget provider whose shared preferences hold one set of keys per widget, each prefixed
 * with the widget id, plus a few language strings shared by all widgets.
 */
class AppWidgetProviderSecond : HomeWidgetProvider() {
    /**
     * Scales dp by the screen density, so 14 dp becomes 28 px at density 2.0; createTextBitmap
     * uses it for its text size.
     */
    private fun dpToPx(context: Context, dp: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
    }
    /**
     * widgetData is the preferences store handed over by the base class; a key for widget 42 looks
     * like "42eventTitle".
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, widgetData: SharedPreferences) {
        // The coroutine is launched and not awaited, so onUpdate returns at once while the widgets
        // are handled one after another inside it.
        CoroutineScope(Dispatchers.Default).launch {
            appWidgetIds.forEach { widgetId ->

                val lang_day_to: String?
                val lang_days_to: String?
                val lang_today: String?
                val eventTitle: String?
                val date: String?
                val category: String?
                val background: String?
                val opacity: Int
                val color: String?
                val font: String?
                try{
                    // When a key is missing the widget gets no title, no date, the "love" icon, no
                    // background, opacity 0, no color and the "medium" font.
                    eventTitle = widgetData.getString("${widgetId}eventTitle", "")
                    date = widgetData.getString("${widgetId}date", "")
                    category = widgetData.getString("${widgetId}category", "love")
                    background = widgetData.getString("${widgetId}background", "")
                    opacity = widgetData.getInt("${widgetId}opacity", 0)
                    color = widgetData.getString("${widgetId}color", "")
                    font = widgetData.getString("${widgetId}font", "medium")

                    // These keys carry no widget id, so every widget reads the same language
                    // strings.
                    lang_day_to = widgetData.getString("day_to_lang", "Day To")
                    lang_days_to = widgetData.getString("days_to_lang", "Days To")
                    lang_today = widgetData.getString("today_lang", "TODAY")

                }catch (_: Exception){
                    // A failed read, such as a key stored with a different type, skips this widget
                    // without touching its view.
                    return@forEach
                }
                // days is only read inside the non-empty-date branches below, where parsing has
                // already replaced this starting value.
                var days: Long = -1000
                // These stay null when no date is set; the UI block checks each one before using
                // it.
                var bitmap_days_to: Bitmap? = null
                var bitmap_title: Bitmap? = null
                var bitmap_date: Bitmap? = null
                var bitmap_background: Bitmap? = null

                if (date != null && date != "") {
                    // The date's first eight characters are rejoined with dashes into ISO form. A
                    // shorter string throws on indexing and an impossible date throws in
                    // LocalDate.parse; both reach the catch below and skip this widget.
                    try {
                        // the stored date is yyyyMMdd
                        val widgetDate = LocalDate.parse("${date[0]}${date[1]}${date[2]}${date[3]}-${date[4]}${date[5]}-${date[6]}${date[7]}")
                        val currentDate = LocalDate.now()
                        // until counts whole days from today to the target, so it gives 1 for
                        // tomorrow, 0 for today and a negative value once the date has passed.
                        days = currentDate.until(widgetDate, ChronoUnit.DAYS)
                        var difference: String
                        // Tomorrow and later both show the number and put a bitmap of an empty
                        // string on iv_days_to. Today shows the localized word, and a past date
                        // shows an empty count.
                        if (days == 1L) {
                            difference = days.toString()
                            bitmap_days_to = createTextBitmap(context, "", font!!, 14f, false, color!!, false)
                        } else if (days == 0L) {
                            difference = lang_today!!
                        } else if (days < 0L) {
                            difference = ""
                        } else {
                            difference = days.toString()
                            bitmap_days_to = createTextBitmap(context, "", font!!, 14f, false, color!!, false)
                        }

                        // A title longer than 24 characters that contains a space wraps to two
                        // lines at 14 dp. The count is drawn at 36 dp on a single line.
                        bitmap_title = createTextBitmap(context, eventTitle, font!!, 14f, false, color!!, true)
                        bitmap_date = createTextBitmap(context, difference, font!!, 36f, false, color!!, false)

                        if(background != ""){
                            val bitmapOptions = BitmapFactory.Options()
                            // A sample size of 2 decodes the image at half its width and half its
                            // height, a quarter of the pixels, before it is sent through
                            // RemoteViews.
                            bitmapOptions.inSampleSize = 2
                            // decodeFile yields null for a path it cannot read or decode; the UI
                            // block then hides the background instead.
                            bitmap_background = BitmapFactory.decodeFile(background, bitmapOptions)
                        }
                    } catch (e: Exception){
                        // A drawing failure, for example a color string Color.parseColor rejects,
                        // skips this widget.
                        return@forEach
                    }
                }

                // Any failure while building or pushing the views is swallowed, so that widget
                // keeps its old look and the loop moves on to the next id.
                try {
                    // RemoteViews are built and sent on the main dispatcher, after all the heavy
                    // work above has finished on Default.
                    withContext(Dispatchers.Main) {
                        // Each update starts from a new RemoteViews object, so every visibility is
                        // set here to the today-or-later layout and then overridden for the other
                        // states.
                        val views = RemoteViews(context.packageName, R.layout.widget_layout_second)
                        // A tap opens MainActivity with a URI whose query holds the widget id
                        // followed by "/1".
                        val pendingIntentWithData = HomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, Uri.parse("homeWidgetExample://message?$widgetId/1"))
                        views.setOnClickPendingIntent(R.id.widget_root, pendingIntentWithData)
                        views.setViewVisibility(R.id.iv_difference, View.VISIBLE)
                        views.setViewVisibility(R.id.iv_days_to, View.GONE)
                        views.setViewVisibility(R.id.frame, View.VISIBLE)
                        views.setViewVisibility(R.id.iv_title, View.VISIBLE)
                        views.setViewVisibility(R.id.iv_image_bg, View.VISIBLE)
                        views.setViewVisibility(R.id.iv_image, View.VISIBLE)
                        views.setViewVisibility(R.id.logo, View.GONE)
                        views.setViewVisibility(R.id.iv_logo, View.GONE)

                        if (date != null && date != "") {
                            // For a past date, the count, title, frame, background and icon are
                            // hidden and the logo is shown behind a black dim with alpha 125 out
                            // of 255.
                            if (days < 0){
                                views.setViewVisibility(R.id.iv_difference, View.GONE)
                                views.setViewVisibility(R.id.frame, View.GONE)
                                views.setViewVisibility(R.id.iv_title, View.GONE)
                                views.setViewVisibility(R.id.iv_image_bg, View.GONE)
                                views.setViewVisibility(R.id.logo, View.VISIBLE)
                                views.setViewVisibility(R.id.iv_days_to, View.GONE)
                                views.setViewVisibility(R.id.iv_image, View.GONE)
                                views.setViewVisibility(R.id.iv_logo, View.VISIBLE)
                                views.setInt(R.id.iv_dim, "setBackgroundColor", ColorUtils.setAlphaComponent(Color.BLACK, 125))
                                if (bitmap_days_to != null) {
                                    views.setImageViewBitmap(R.id.iv_days_to, bitmap_days_to)
                                }
                            }else {
                                if (bitmap_days_to != null) {
                                    views.setImageViewBitmap(R.id.iv_days_to, bitmap_days_to)
                                }
                            }
                            if (bitmap_title != null) {
                                views.setImageViewBitmap(R.id.iv_title, bitmap_title)
                            }
                            if (bitmap_date != null) {
                                views.setImageViewBitmap(R.id.iv_difference, bitmap_date)
                            }
                            // INVISIBLE, unlike GONE, keeps the background view's space in the
                            // layout when there is no path or decoding failed.
                            if (background != "" && bitmap_background != null) {
                                views.setImageViewBitmap(R.id.iv_image_bg, bitmap_background)
                            } else {
                                views.setViewVisibility(R.id.iv_image_bg, View.INVISIBLE)
                            }


                            // A category not listed here sets no resource, so iv_image keeps
                            // whatever image the layout gives it.
                            when (category) {
                                "sport" -> views.setImageViewResource(R.id.iv_image, R.mipmap.sport)
                                "martini" -> views.setImageViewResource(R.id.iv_image, R.mipmap.martini)
                                "egg" -> views.setImageViewResource(R.id.iv_image, R.mipmap.egg)
                                "fly" -> views.setImageViewResource(R.id.iv_image, R.mipmap.fly)
                                "paw" -> views.setImageViewResource(R.id.iv_image, R.mipmap.paw)
                                "sun" -> views.setImageViewResource(R.id.iv_image, R.mipmap.sun)
                                "baby" -> views.setImageViewResource(R.id.iv_image, R.mipmap.baby)
                                "love" -> views.setImageViewResource(R.id.iv_image, R.mipmap.love)
                                "business" -> views.setImageViewResource(R.id.iv_image, R.mipmap.business)
                                "snow" -> views.setImageViewResource(R.id.iv_image, R.mipmap.snow)
                                "star" -> views.setImageViewResource(R.id.iv_image, R.mipmap.star)
                                "swim" -> views.setImageViewResource(R.id.iv_image, R.mipmap.swim)
                                "tree" -> views.setImageViewResource(R.id.iv_image, R.mipmap.tree)
                                "money" -> views.setImageViewResource(R.id.iv_image, R.mipmap.money)
                                "other" -> views.setImageViewResource(R.id.iv_image, R.mipmap.other)
                                "skull" -> views.setImageViewResource(R.id.iv_image, R.mipmap.skull)
                                "football" -> views.setImageViewResource(R.id.iv_image, R.mipmap.football)
                                "soccer" -> views.setImageViewResource(R.id.iv_image, R.mipmap.soccer)
                                "contest" -> views.setImageViewResource(R.id.iv_image, R.mipmap.contest)
                                "camping" -> views.setImageViewResource(R.id.iv_image, R.mipmap.camping)
                                "runner" -> views.setImageViewResource(R.id.iv_image, R.mipmap.runner)
                                "ticket" -> views.setImageViewResource(R.id.iv_image, R.mipmap.ticket)
                                "pumpkin" -> views.setImageViewResource(R.id.iv_image, R.mipmap.pumpkin)
                                "birthday" -> views.setImageViewResource(R.id.iv_image, R.mipmap.birthday)
                                "travel" -> views.setImageViewResource(R.id.iv_image, R.mipmap.travel)
                                "health" -> views.setImageViewResource(R.id.iv_image, R.mipmap.health)
                                "holiday" -> views.setImageViewResource(R.id.iv_image, R.mipmap.holiday)
                                "flower" -> views.setImageViewResource(R.id.iv_image, R.mipmap.flower)
                                "dinner" -> views.setImageViewResource(R.id.iv_image, R.mipmap.dinner)
                                "burger" -> views.setImageViewResource(R.id.iv_image, R.mipmap.burger)
                                "diamond" -> views.setImageViewResource(R.id.iv_image, R.mipmap.diamond)
                                "gaming" -> views.setImageViewResource(R.id.iv_image, R.mipmap.gaming)
                                "education" -> views.setImageViewResource(R.id.iv_image, R.mipmap.education)
                                "science" -> views.setImageViewResource(R.id.iv_image, R.mipmap.science)
                                "hiking" -> views.setImageViewResource(R.id.iv_image, R.mipmap.hiking)
                            }

                            // An empty color leaves the two bars and the icon with their layout
                            // colors, while createTextBitmap still draws the text white.
                            if(color != null && color != ""){
                                views.setInt(R.id.widget_horizontal_white_bar, "setBackgroundColor", Color.parseColor(color))
                                views.setInt(R.id.widget_horizontal_white_bar_second, "setBackgroundColor", Color.parseColor(color))
                                views.setInt(R.id.iv_image, "setColorFilter", Color.parseColor(color))
                            }

                            // Past dates keep the fixed 125 set in their branch. The user's
                            // opacity must be 0–255; anything else throws and the widget is not
                            // updated.
                            views.setInt(R.id.iv_dim, "setBackgroundColor", ColorUtils.setAlphaComponent(Color.BLACK, if (days < 0) 125 else opacity))

                        } else {
                            // No date yet: only the logo and a prompt are shown, over the same
                            // fixed dim used for past dates.
                            views.setViewVisibility(R.id.iv_difference, View.GONE)
                            views.setViewVisibility(R.id.frame, View.GONE)
                            views.setViewVisibility(R.id.iv_title, View.GONE)
                            views.setViewVisibility(R.id.iv_image_bg, View.GONE)
                            views.setViewVisibility(R.id.iv_image, View.GONE)
                            views.setViewVisibility(R.id.logo, View.VISIBLE)
                            views.setViewVisibility(R.id.iv_days_to, View.VISIBLE)
                            views.setViewVisibility(R.id.iv_logo, View.VISIBLE)
                            views.setInt(R.id.iv_dim, "setBackgroundColor", ColorUtils.setAlphaComponent(Color.BLACK, 125))
                            // The prompt is fixed English text in the "medium" font, and the empty
                            // color string makes it white.
                            views.setImageViewBitmap(R.id.iv_days_to, createTextBitmap(context, "Tap to select an event", "medium", 14f, false, "", false))
                        }
                        // This replaces the widget's whole view with the RemoteViews built above.
                        appWidgetManager.updateAppWidget(widgetId, views)
                    }
                }
                catch (e: Exception){

                }

            }
        }
    }

    /**
     * Returns an ARGB_8888 bitmap, transparent except for the text drawn from x = 0, sized to fit
     * one line or two. fontSize is in dp. An empty color means white. title only changes the
     * baseline of single-line text above 20 dp.
     */
    fun createTextBitmap(context: Context, text: String?, fontName: String, fontSize: Float, test: Boolean, color: String, title: Boolean): Bitmap {
        val size = dpToPx(context, fontSize)
        val paint = Paint()
        var bitmapText: Bitmap
        // Any name not matched here, including an empty one, falls back to roboto, the same font
        // as "roboto".
        val typeface: Typeface? =
            when (fontName) {
                "roboto" -> {
                    ResourcesCompat.getFont(context, R.font.roboto)
                }
                "elmessiri" -> {
                    ResourcesCompat.getFont(context, R.font.elmessiri)
                }
                "stardos" -> {
                    ResourcesCompat.getFont(context, R.font.stardos)
                }
                "abril" -> {
                    ResourcesCompat.getFont(context, R.font.abril)
                }
                "bebas" -> {
                    ResourcesCompat.getFont(context, R.font.bebas)
                }
                "karantina" -> {
                    ResourcesCompat.getFont(context, R.font.karantina)
                }
                "josefin" -> {
                    ResourcesCompat.getFont(context, R.font.josefin)
                }
                "cinzel" -> {
                    ResourcesCompat.getFont(context, R.font.cinzel)
                }
                "indie" -> {
                    ResourcesCompat.getFont(context, R.font.indie)
                }
                "fenrir" -> {
                    ResourcesCompat.getFont(context, R.font.fenrir)
                }
                "patua" -> {
                    ResourcesCompat.getFont(context, R.font.patua)
                }
                "lilita" -> {
                    ResourcesCompat.getFont(context, R.font.lilita)
                }
                "megrim" -> {
                    ResourcesCompat.getFont(context, R.font.megrim)
                }
                "quite" -> {
                    ResourcesCompat.getFont(context, R.font.quite)
                }
                "racing" -> {
                    ResourcesCompat.getFont(context, R.font.racing)
                }
                "lobster" -> {
                    ResourcesCompat.getFont(context, R.font.lobster)
                }
                "shadow" -> {
                    ResourcesCompat.getFont(context, R.font.shadow)
                }
                "creepster" -> {
                    ResourcesCompat.getFont(context, R.font.creepster)
                }
                "knicknack" -> {
                    ResourcesCompat.getFont(context, R.font.knicknack)
                }
                "courage" -> {
                    ResourcesCompat.getFont(context, R.font.courage)
                }
                "zen" -> {
                    ResourcesCompat.getFont(context, R.font.zen)
                }
                "raleway" -> {
                    ResourcesCompat.getFont(context, R.font.raleway)
                }
                "medium" -> {
                    ResourcesCompat.getFont(context, R.font.medium)
                }
                "oleo" -> {
                    ResourcesCompat.getFont(context, R.font.oleo)
                }
                else ->{
                    ResourcesCompat.getFont(context, R.font.roboto)
                }
            }
        paint.isAntiAlias = true
        paint.typeface = typeface
        // Color.parseColor throws IllegalArgumentException for a string it cannot read, and the
        // caller catches it.
        if(color == ""){
            paint.color = Color.WHITE
        }else {
            paint.color = Color.parseColor(color)
        }
        paint.textSize = size
        // A null text throws here. Text wraps only when it is over 24 characters and contains a
        // space; otherwise it stays on one line however wide it gets.
        if(text!!.length > 24 && text.contains(" ")) {
            val textSplit = text.split(" ")
            var textFirst = ""
            var textSecond = ""
            for (i in textSplit.indices){
                // The first size/2 words, with integer division, go on line one. "Summer holiday
                // in the mountains with friends" has 7 words, so line one is "Summer holiday in"
                // and line two is "the mountains with friends".
                if(i < (textSplit.size/2)){
                    textFirst = if(textFirst != "") {
                        "$textFirst ${textSplit[i]}"
                    } else {
                        textSplit[i]
                    }
                }else{
                    textSecond = if(textSecond != "") {
                        "$textSecond ${textSplit[i]}"
                    } else {
                        textSplit[i]
                    }
                }
            }

            // The bitmap width follows whichever line measures wider.
            val textWidth = maxOf(paint.measureText(textFirst), paint.measureText(textSecond))
            // Each line is allowed size/0.75 px. At 28 px text that gives 28/0.75 = 37.33, doubled
            // 74.67, and truncated to 74.
            val textHeight = (size/0.75 * 2).toInt()

            // The bitmap is 16 px wider than the wider line and 10 px taller than the two lines,
            // so at 28 px text it is 84 px high.
            val image = Bitmap.createBitmap( textWidth.toInt() + 16, textHeight + 10, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(image)
            // drawText places the baseline at y. The first line sits one text size down, at 28 px
            // in the example.
            val y = size
            canvas.drawText(textFirst, 0f, y, paint)
            // The second baseline sits 5 px above the two-line height, at 74 - 5 = 69 px in the
            // example.
            val y2 = textHeight - 5
            canvas.drawText(textSecond, 0f, y2.toFloat(), paint)
            bitmapText = image
        }else{
            val textWidth = paint.measureText(text).toInt()
            // Bitmap.createBitmap throws for a zero width, so empty text, as in the count for a
            // past date, gets a 1 px wide bitmap.
            val width_new = if (textWidth == 0){
                1
            }else{
                textWidth
            }

            // Above 20 dp the height equals the text size, so 36 dp at density 2.0 gives 72 px.
            // Smaller text gets size/0.75, so 28 px gives 37 px.
            val textHeight = if(fontSize > 20){
                size.toInt()
            }else{
                (size/0.75).toInt()
            }
            val image = Bitmap.createBitmap( width_new, if (textHeight == 0) 1 else textHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(image)

            // With a height equal to the text size, raising the baseline 15 px leaves 15 px below
            // it inside the bitmap, so at 72 px it sits at 57. Smaller text and titles keep the
            // baseline at the text size.
            if(!title && fontSize > 20){
                canvas.drawText(text, 0f, size - 15, paint)
            }else{
                canvas.drawText(text, 0f, size, paint)
            }

            bitmapText = image
        }

        // The caller puts this bitmap into an ImageView with setImageViewBitmap.
        return bitmapText
    }
}
