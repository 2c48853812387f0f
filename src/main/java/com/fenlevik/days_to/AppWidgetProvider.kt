package com.fenlevik.days_to

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils

import es.antonborri.home_widget.HomeWidgetLaunchIntent
import es.antonborri.home_widget.HomeWidgetProvider

import java.time.LocalDate
import java.time.temporal.ChronoUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Renders the countdown widget. Each widget's settings are read from keys prefixed with its id,
 * and its event date becomes a day count drawn as text bitmaps, because RemoteViews cannot take
 * custom fonts directly.
 */
class AppWidgetProvider : HomeWidgetProvider() {

    companion object WidgetUpdater {
        /**
         * Draws one widget through the provider that it was placed with (main, second or small;
         * any other gets the main one, as WidgetConfigurationActivity.getWidgetType does).
         */
        fun update(context: Context, appWidgetManager: AppWidgetManager, widgetId: Int) {
            // The provider is chosen by comparing the widget's registered provider class name. A
            // new instance is created only so that its onUpdate can be run for this single id.
            val provider: HomeWidgetProvider =
                when (appWidgetManager.getAppWidgetInfo(widgetId).provider.className) {
                    AppWidgetProviderSecond::class.java.name -> AppWidgetProviderSecond()
                    AppWidgetProviderSmall::class.java.name -> AppWidgetProviderSmall()
                    else -> AppWidgetProvider()
                }
            // This calls the three-argument onUpdate, which the home_widget base class forwards to
            // the four-argument onUpdate with its stored widget data, so each subclass draws with
            // its own layout logic.
            provider.onUpdate(context, appWidgetManager, intArrayOf(widgetId))
        }
    }

    /**
     * Converts density-independent units to pixels for the current screen. For example, 14 dip at
     * a density of 3.0 gives 42 px, so text keeps the same physical size on any display.
     */
    private fun dipToPx(context: Context, dip: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dip,
            context.resources.displayMetrics

        )
    }

    /**
     * Each widget's values are stored under keys that start with the widget id: widget 7 reads
     * "7eventTitle", "7date", "7color" and so on. The three language labels are shared by all
     * widgets and have no prefix.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    ) {
        // Date math, text rendering and file decoding run on the IO dispatcher. Only building and
        // pushing the RemoteViews switches to Main further down.
        CoroutineScope(Dispatchers.IO).launch {

            // The try sits inside the loop, so bad data for one widget (a short date string, an
            // unparseable colour, a missing file) skips only that widget and the rest still
            // update.
            appWidgetIds.forEach { widgetId ->

                try {
                    val eventTitle = widgetData.getString(widgetId.toString() + "eventTitle", "")
                    val date = widgetData.getString(widgetId.toString() + "date", "")
                    val category =
                        widgetData.getString(widgetId.toString() + "category", "love")
                    val backgroundPath =
                        widgetData.getString(widgetId.toString() + "background", "")
                    val opacity = widgetData.getInt(
                        widgetId.toString() + "opacity", 0
                    )
                    val foregroundColor =
                        widgetData.getString(widgetId.toString() + "color", "")
                    val font = widgetData.getString(
                        widgetId.toString() + "font",
                        "medium"
                    )

                    // These labels fall back to the English texts when no translation has been
                    // stored.
                    val days_to_lang = widgetData.getString("days_to_lang", "Days To")
                    val day_to_lang = widgetData.getString("day_to_lang", "Day To")
                    val today_lang = widgetData.getString("today_lang", "TODAY")

                    // -1000 marks "no date parsed". Any stored date replaces it, and the later
                    // branch treats it like a missing date.
                    var difference: Long = -1000

                    // The text starts as the today label and is overwritten below whenever a date
                    // is present.
                    var updatedDifference = today_lang

                    var days_to_bitmap: Bitmap? = null
                    var eventTitle_bitmap: Bitmap? = null
                    var difference_bitmap: Bitmap? = null

                    var backgroundImage: Bitmap? = null

                    // The date is expected as eight characters in yyyyMMdd order. Characters 0–3
                    // become the year, 4–5 the month and 6–7 the day, joined with dashes into ISO
                    // form. A shorter string throws and is caught by the per-widget catch.
                    if (date != null && date != "") {
                        val year = date[0] + "" + date[1] + date[2] + date[3]
                        val month = date[4] + "" + date[5]
                        val day = date[6] + "" + date[7]
                        // LocalDate.parse needs the ISO yyyy-MM-dd form built above. An invalid
                        // month or day throws DateTimeParseException, which the per-widget catch
                        // handles.
                        val dt1: LocalDate = LocalDate.parse("$year-$month-$day")

                        // Counts whole days from today's date in the device's default zone to the
                        // event date. It is positive for future events, 0 on the day itself and
                        // negative once the day has passed.
                        difference = LocalDate.now().until(dt1, ChronoUnit.DAYS)

                        // Exactly one day left uses the singular label. Every larger count uses
                        // the plural label in the final else.
                        if (difference == 1L) {
                            updatedDifference = difference.toString()
                            days_to_bitmap = createTextBitmap(
                                context,
                                day_to_lang!!,
                                font!!,
                                14f,
                                false,
                                foregroundColor!!
                            )
                        } else if (difference == 0L) {
                            // On the event day the large text becomes the today label, and no days
                            // label bitmap is made.
                            updatedDifference = today_lang!!
                        } else if (difference < 0) {
                            // For a past event the large text is empty, and the number view is
                            // hidden below anyway.
                            updatedDifference = ""
                        } else {
                            updatedDifference = difference.toString()
                            days_to_bitmap = createTextBitmap(
                                context,
                                days_to_lang!!,
                                font!!,
                                14f,
                                false,
                                foregroundColor!!
                            )
                        }



                        // The title is the only text drawn with multi set, so a title longer than
                        // 24 characters that contains a space is split over two lines, with the
                        // shorter line centred.
                        eventTitle_bitmap = createTextBitmap(
                            context,
                            eventTitle,
                            font!!,
                            14f,
                            true,
                            foregroundColor!!,
                            true
                        )

                        // font and foregroundColor need no !! here because the !! uses above have
                        // already smart-cast these local vals to non-null. An empty colour is
                        // drawn as white by createTextBitmap.
                        difference_bitmap =
                            createTextBitmap(
                                context,
                                updatedDifference,
                                font,
                                52f,
                                false,
                                foregroundColor
                            )



                        // The background is only decoded when a date exists. decodeFile returns
                        // null for an unreadable path, and that case is handled when the views are
                        // filled.
                        if (backgroundPath != "") {
                            val options = BitmapFactory.Options()
                            // A sample size of 2 halves both dimensions and cuts memory to a
                            // quarter. For example, a 2000×1000 image decodes as 1000×500.
                            options.inSampleSize = 2

                            backgroundImage = BitmapFactory.decodeFile(backgroundPath, options)
                        }
                    }

                    // RemoteViews are built and handed to the AppWidgetManager on the main thread,
                    // using the bitmaps prepared on IO.
                    withContext(Dispatchers.Main) {

                        // A fresh RemoteViews is built on every update, so every visibility and
                        // colour is set explicitly below rather than relying on earlier updates.
                        val views = RemoteViews(context.packageName, R.layout.widget_layout).apply {

                            // Open App on Widget Click
                            val pendingIntent = HomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java,
                                Uri.parse("homeWidgetExample://message?$widgetId/0")
                            )

                            // The whole widget root is clickable. The URI carries the widget id so
                            // the app can tell which widget was tapped.
                            setOnClickPendingIntent(R.id.widget_root, pendingIntent)

                            // The views start in the "event shown" state with the logo hidden. The
                            // branches below then hide parts for today, past or missing dates.
                            setViewVisibility(R.id.iv_difference, View.VISIBLE)
                            setViewVisibility(R.id.iv_days_to, View.VISIBLE)
                            setViewVisibility(R.id.frame, View.VISIBLE)
                            setViewVisibility(R.id.iv_title, View.VISIBLE)
                            setViewVisibility(R.id.iv_image_bg, View.VISIBLE)

                            setViewVisibility(R.id.logo, TextView.GONE)
                            setViewVisibility(R.id.iv_logo, TextView.GONE)


                            // The sentinel check duplicates the date test, since a non-empty date
                            // always sets difference or throws before reaching this point.
                            if (date != null && date != "" && difference != -1000L) {
                                // Today shows only the large today label and the title, without
                                // the days label.
                                if (difference == 0L) {
                                    setViewVisibility(R.id.iv_days_to, TextView.GONE)
                                } else if (difference < 0) {
                                    setViewVisibility(R.id.iv_days_to, TextView.GONE)

                                    setViewVisibility(R.id.iv_difference, TextView.GONE)
                                    setViewVisibility(R.id.frame, TextView.GONE)
                                    setViewVisibility(R.id.iv_title, TextView.GONE)
                                    setViewVisibility(R.id.iv_image_bg, TextView.GONE)

                                    setViewVisibility(R.id.logo, TextView.VISIBLE)
                                    setViewVisibility(R.id.iv_logo, TextView.VISIBLE)


                                    setInt(
                                        R.id.iv_dim,
                                        "setBackgroundColor",
                                        ColorUtils.setAlphaComponent(Color.BLACK, 125)
                                    )

                                } else {
                                    // Future counts of one or more show the singular or plural
                                    // days label beside the number.
                                    if (days_to_bitmap != null) setImageViewBitmap(
                                        R.id.iv_days_to,
                                        days_to_bitmap
                                    )
                                }

                                // The title and number bitmaps are set even in the past case.
                                // Their views are already hidden there, so they are not visible.
                                if (eventTitle_bitmap != null) setImageViewBitmap(
                                    R.id.iv_title,
                                    eventTitle_bitmap
                                )

                                if (difference_bitmap != null) setImageViewBitmap(
                                    R.id.iv_difference,
                                    difference_bitmap
                                )

                                // Load background
                                if (backgroundPath != "" && backgroundImage != null) {

                                    // A decoded image replaces the background. Otherwise the view
                                    // is made INVISIBLE, which keeps its space in the layout,
                                    // unlike GONE.
                                    setImageViewBitmap(R.id.iv_image_bg, backgroundImage)
                                } else {
                                    setViewVisibility(
                                        R.id.iv_image_bg,
                                        TextView.INVISIBLE
                                    )
                                }

                                // Load category
                                val imageRes: Int? = when (category) {
                                    "martini" -> R.mipmap.martini
                                    "camping" -> R.mipmap.camping
                                    "contest" -> R.mipmap.contest
                                    "holiday" -> R.mipmap.holiday
                                    "sport" -> R.mipmap.sport
                                    "pumpkin" -> R.mipmap.pumpkin
                                    "football" -> R.mipmap.football
                                    "basketball" -> R.mipmap.basketball
                                    "soccer" -> R.mipmap.soccer
                                    "health" -> R.mipmap.health
                                    "hiking" -> R.mipmap.hiking
                                    "diamond" -> R.mipmap.diamond
                                    "runner" -> R.mipmap.runner
                                    "sun" -> R.mipmap.sun
                                    "ticket" -> R.mipmap.ticket
                                    "science" -> R.mipmap.science
                                    "gaming" -> R.mipmap.gaming
                                    "birthday" -> R.mipmap.birthday
                                    "baby" -> R.mipmap.baby
                                    "burger" -> R.mipmap.burger
                                    "business" -> R.mipmap.business
                                    "dinner" -> R.mipmap.dinner
                                    "flower" -> R.mipmap.flower
                                    "fly" -> R.mipmap.fly
                                    "money" -> R.mipmap.money
                                    "paw" -> R.mipmap.paw
                                    "skull" -> R.mipmap.skull
                                    "snow" -> R.mipmap.snow
                                    "star" -> R.mipmap.star
                                    "egg" -> R.mipmap.egg
                                    "swim" -> R.mipmap.swim
                                    "tree" -> R.mipmap.tree
                                    "travel" -> R.mipmap.travel
                                    "other" -> R.mipmap.other
                                    "love" -> R.mipmap.love
                                    "education" -> R.mipmap.education
                                    else -> {
                                        null
                                    }
                                }

                                if (imageRes != null) {
                                    setImageViewResource(R.id.iv_image, imageRes)
                                }

                                // Load foreground color
                                if (foregroundColor != null && foregroundColor != "") {
                                    setInt(
                                        R.id.widget_horizontal_white_bar,
                                        "setBackgroundColor",
                                        Color.parseColor(foregroundColor)
                                    )
                                    setInt(
                                        R.id.widget_horizontal_white_bar_second,
                                        "setBackgroundColor",
                                        Color.parseColor(foregroundColor)
                                    )

                                    // The colour filter tints the category icon with the same
                                    // foreground colour as the two bars.
                                    setInt(
                                        R.id.iv_image,
                                        "setColorFilter",
                                        Color.parseColor(foregroundColor)
                                    )
                                }


                                // The stored opacity is used directly as the alpha of the black
                                // dim layer. 0, the default, is fully transparent and 255 is
                                // opaque. A value outside 0..255 makes setAlphaComponent throw.
                                // A past date keeps the fixed 125 set for its logo.
                                setInt(
                                    R.id.iv_dim,
                                    "setBackgroundColor",
                                    ColorUtils.setAlphaComponent(Color.BLACK, if (difference < 0) 125 else opacity)
                                )

                            } else {

                                // With no stored date the widget shows the same logo mode as a
                                // past event, with a fixed half-dark dim layer.
                                setViewVisibility(R.id.iv_difference, TextView.GONE)

                                setViewVisibility(R.id.frame, TextView.GONE)
                                setViewVisibility(R.id.iv_title, TextView.GONE)
                                setViewVisibility(R.id.iv_image_bg, TextView.GONE)

                                setViewVisibility(R.id.logo, TextView.VISIBLE)
                                setViewVisibility(R.id.iv_logo, TextView.VISIBLE)


                                setInt(
                                    R.id.iv_dim,
                                    "setBackgroundColor",
                                    ColorUtils.setAlphaComponent(Color.BLACK, 125)
                                )

                                // days_to_bitmap is always null on this path, because it is only
                                // assigned when a date is stored, so this clears the days label
                                // image.
                                setImageViewBitmap(
                                    R.id.iv_days_to,
                                    days_to_bitmap
                                )
                            }
                        }

                        // Pushes the finished views for this one widget id only.
                        appWidgetManager.updateAppWidget(widgetId, views)
                    }
                } catch (e: Exception) {
                    // Widgets whose data cannot be rendered are skipped
                }
            }
        }


    }

    /**
     * Draws text in the given font, size in dip and colour onto a transparent bitmap sized to fit
     * it. Text longer than 24 characters that contains a space is split into two lines. forEvent
     * is not read in this method.
     */
    fun createTextBitmap(
        context: Context,
        text: String?,
        fontName: String,
        size: Float,
        multi: Boolean,
        color: String,
        forEvent: Boolean = false
    ): Bitmap {

        val textSize = dipToPx(context, size)

        // Any font name not listed falls back to roboto. The stored default for widgets is
        // "medium".
        val fontRes = when (fontName) {
            "elmessiri" -> R.font.elmessiri
            "stardos" -> R.font.stardos
            "karantina" -> R.font.karantina
            "josefin" -> R.font.josefin
            "cinzel" -> R.font.cinzel
            "fenrir" -> R.font.fenrir
            "lilita" -> R.font.lilita
            "medium" -> R.font.medium
            "megrim" -> R.font.megrim
            "racing" -> R.font.racing
            "shadow" -> R.font.shadow
            "knicknack" -> R.font.knicknack
            "zen" -> R.font.zen
            "oleo" -> R.font.oleo
            "abril" -> R.font.abril
            "bebas" -> R.font.bebas
            "indie" -> R.font.indie
            "patua" -> R.font.patua
            "quite" -> R.font.quite
            "lobster" -> R.font.lobster
            "creepster" -> R.font.creepster
            "courage" -> R.font.courage
            "raleway" -> R.font.raleway
            else -> R.font.roboto
        }

        // If the font cannot be loaded, getFont returns null, and the paint then uses the default
        // typeface.
        val typeface = ResourcesCompat.getFont(context, fontRes)


        val textPaint = Paint()
        textPaint.apply {
            isAntiAlias = true
            this.typeface = typeface
            // An empty colour means white. Any other value must be parseable by Color.parseColor
            // or this throws.
            this.color = if (color == "") Color.WHITE else Color.parseColor(color)
            this.textSize = textSize
        }



        // A null text throws at the !!. The non-short-circuit and evaluates both tests. For
        // example, a 12-character title takes this single-line path, while a 30-character title
        // with spaces is split below.
        if (!((text!!.length > 24) and text.contains(" "))) {
            val textWidth = textPaint.measureText(text)
            // The height is the text size divided by 0.75. For 42 px text this gives 56 px, and
            // with the baseline at y = 42 that leaves 14 px below it for descenders.
            val textHeight = (textSize / 0.75)
            // Bitmap.createBitmap rejects a zero width or height, so an empty string, such as the
            // blank number for a past event, becomes a 1×1 bitmap.
            val desiredWidth = if (textWidth.toInt() != 0) textWidth.toInt() else 1
            val desiredHeight = if (textHeight.toInt() != 0) textHeight.toInt() else 1


            // Create a bitmap with transparent background
            val bitmap = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)



            // Draw text onto canvas
            canvas.drawText(text, 0f, textSize, textPaint)

            return bitmap



        } else {
            val delimiter = " "
            // Splitting on single spaces means two spaces in a row produce an empty word, which
            // adds an extra space when the lines are joined back together.
            val texts = text.split(delimiter)

            var first = ""
            var second = ""


            // The first line takes the first size/2 words, rounded down, and the second line takes
            // the rest. For example, 5 words give 2 on top and 3 below, and 1 word leaves the top
            // line empty.
            for (i in texts.indices) {
                if (i < (texts.size / 2)) {
                    first = if (first != "") first + delimiter + texts[i] else texts[i]
                }
                else {
                    second = if (second != "") second + delimiter + texts[i] else texts[i]
                }
            }

            val firstWidth =
                textPaint.measureText(first)
            val secondWidth = textPaint.measureText(second)


            // The bitmap width follows whichever line measures wider.
            val desiredWidth = maxOf(firstWidth, secondWidth)

            // This allows two line heights. For 42 px text that is 112 px, and the bitmap adds 10
            // px of height and 4 px of width as margin.
            val desiredHeight = ((textSize / 0.75) * 2).toInt()
            val bitmap =
                Bitmap.createBitmap(desiredWidth.toInt() + 4, desiredHeight + 10, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)


            // Draw top text
            if (multi) {

                // Line lengths are compared by character count. The longer line is drawn
                // left-aligned at x = 0 and the shorter one is centred on the bitmap width, which
                // comes from the wider measured line.
                if (first.length >= second.length) {
                    canvas.drawText(first, 0f, textSize, textPaint)

                    // The alignment changes only after the left-aligned line is drawn. The Paint
                    // is local to this call, so the change does not carry into later bitmaps.
                    textPaint.textAlign = Paint.Align.CENTER


                    // The bottom baseline sits at desiredHeight - 5, which leaves 15 px below it
                    // inside the bitmap for descenders.
                    canvas.drawText(
                        second,
                        (canvas.width / 2).toFloat(),
                        (desiredHeight - 5).toFloat(),
                        textPaint
                    )

                } else {

                    // In this branch the second line is the longer one, so it is drawn
                    // left-aligned at the bottom and the first line is centred on top. The word
                    // order from top to bottom stays the same.
                    canvas.drawText(second, 0f, (desiredHeight - 5).toFloat(), textPaint)

                    textPaint.textAlign = Paint.Align.CENTER

                    canvas.drawText(
                        first,
                        (canvas.width / 2).toFloat(),
                        textSize,
                        textPaint
                    )
                }

            } else {
                // Draw top text
                canvas.drawText(first, 0f, textSize, textPaint)

                // Draw bottom text
                canvas.drawText(second,   0f, (desiredHeight - 5).toFloat(), textPaint)
            }



            // Single-line and two-line results both come back as a bitmap sized to their text,
            // ready for setImageViewBitmap.
            return bitmap
        }

    }




}
