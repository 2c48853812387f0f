/*
 * Drives a small home-screen countdown widget. For each widget id it reads that widget's settings
 * from shared preferences, counts the days until the stored date, and draws the count as a bitmap
 * in the chosen font and color. File decoding and text rendering run on an IO coroutine, and the
 * RemoteViews are built and pushed on the main thread. A missing or past date switches the widget
 * to a logo with a fixed dim. renderText is the helper that turns a string into a bitmap sized to
 * its measured text.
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
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.toColorInt

import es.antonborri.home_widget.HomeWidgetLaunchIntent
import es.antonborri.home_widget.HomeWidgetProvider

import java.time.LocalDate
import java.time.temporal.ChronoUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each widget instance keeps its own settings under keys that start with its widget id, so one
 * provider serves every small widget independently.
 */
class AppWidgetProviderSmall : HomeWidgetProvider() {
    /**
     * Scales a dp value by the display density, so 36 dp becomes 72 px on a density-2.0 screen.
     */
    private fun toPixels(context: Context, value: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, // Convert dp to pixels
            value,
            context.resources.displayMetrics
        )
    }

    /**
     * Returns as soon as the coroutine is launched, so widgets change later, one id at a time in
     * array order.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, widgetData: SharedPreferences) {
        // The loop runs off the main thread because it may decode an image file and load fonts.
        CoroutineScope(Dispatchers.IO).launch  {
            for (appWidgetId in appWidgetIds) {

                try {
                    // Keys are the widget id followed by a suffix, so widget 7 reads "7date". The
                    // empty default means no date is set, which leads to the logo state below.
                    val date=widgetData.getString("${appWidgetId}date","");
                    val imageCategory=widgetData.getString("${appWidgetId}category","love")
                    val backgroundImagePath=widgetData.getString("${appWidgetId}background","")
                    val opacity=widgetData.getInt("${appWidgetId}opacity",0)
                    val imageColor=widgetData.getString("${appWidgetId}color","")
                    val font=widgetData.getString("${appWidgetId}font","medium")
                    // This key has no widget id prefix and is shared by all widgets. Its text is
                    // shown only when the date is today.
                    var finalText=widgetData.getString("today_lang","TODAY");
                    // This sentinel stays in place only when no date is set, and the no-date
                    // branch never reads it.
                    var difference=-1000L;
                    var bitmapText:Bitmap?=null;
                    var bitmapImage:Bitmap?=null;
                    // The date needs at least eight characters. A shorter one throws on indexing,
                    // and the catch below skips this widget.
                    if(date!=null && date != ""){
                        // The stored date is "yyyyMMdd"; rebuild it as "yyyy-MM-dd"
                        val eventDate = LocalDate.parse(""+date[0]+date[1]+date[2]+date[3]+"-"+date[4]+date[5]+"-"+date[6]+date[7])
                        val today = LocalDate.now()
                        // Counts whole days from today, so an event three days ahead gives 3 and
                        // yesterday gives -1.
                        difference = today.until(eventDate, ChronoUnit.DAYS)
                        // A difference of 0 shows the shared today text, a negative one shows an
                        // empty string, and a positive one shows the number, so 12 becomes "12".
                        finalText = if(difference!=0L) if(difference<0) "" else "${difference}" else finalText
                        // Drawn at 36 dp and left-aligned. An empty string still yields a bitmap,
                        // because renderText clamps a zero width to 1 px.
                        bitmapText=renderText(context, finalText!!, font!!, 36F, false, imageColor!!, false);
                        if(backgroundImagePath != ""){
                            // A sample size of 2 decodes at half the width and half the height, a
                            // quarter of the pixels, which keeps the bitmap sent through
                            // RemoteViews smaller.
                            val options = BitmapFactory.Options().apply {
                                inSampleSize = 2
                            }
                            // Returns null when the file is missing or unreadable, and the image
                            // step below handles that case.
                            bitmapImage = BitmapFactory.decodeFile(backgroundImagePath, options)
                        }
                    }
                    // The RemoteViews are assembled and handed to the manager on the main thread,
                    // after the bitmaps from the IO work are ready.
                    withContext(Dispatchers.Main) {
                        val views = RemoteViews(context.packageName, R.layout.widget_layout_small).apply {
                            // A tap opens MainActivity with a URI that carries this widget's id.
                            setOnClickPendingIntent(
                                R.id.widget_root,
                                HomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, Uri.parse("homeWidgetExample://message?$appWidgetId/2"))
                            )
                            // Every visibility is first set to the normal countdown state, so the
                            // branches below only override what differs.
                            setViewVisibility(R.id.iv_difference, View.VISIBLE);
                            setViewVisibility(R.id.iv_image_bg, View.VISIBLE);
                            setViewVisibility(R.id.logo, View.GONE);
                            setViewVisibility(R.id.iv_image, View.VISIBLE);
                            val color: Int
                            if(date != "" && date != null){
                                // A past date hides the count and images, shows the logo and dims
                                // at alpha 125 out of 255.
                                if(difference<0){
                                    setViewVisibility(R.id.iv_difference, View.GONE);
                                    setViewVisibility(R.id.iv_image_bg, View.GONE);
                                    setViewVisibility(R.id.logo, View.VISIBLE);
                                    setViewVisibility(R.id.iv_image, View.GONE);
                                    setInt(R.id.iv_dim, "setBackgroundColor",ColorUtils.setAlphaComponent(Color.BLACK,125));
                                }
                                // The bitmap is set even in the past-date case, where its view is
                                // hidden.
                                bitmapText?.let { setImageViewBitmap(R.id.iv_difference, it);}
                                // This step runs after the past-date branch. With no path or a
                                // failed decode, the background view becomes INVISIBLE, which
                                // keeps its layout space, unlike GONE.
                                if(backgroundImagePath != "" && bitmapImage!=null)  setImageViewBitmap(R.id.iv_image_bg, bitmapImage)else setViewVisibility(R.id.iv_image_bg, View.INVISIBLE);
                                // A category not listed here leaves whatever image the layout
                                // itself defines. A missing key falls back to "love".
                                when(imageCategory){
                                    "burger"->setImageViewResource(R.id.iv_image, R.mipmap.burger)
                                    "dinner"->setImageViewResource(R.id.iv_image, R.mipmap.dinner)
                                    "flower"->setImageViewResource(R.id.iv_image, R.mipmap.flower)
                                    "gaming"->setImageViewResource(R.id.iv_image, R.mipmap.gaming)
                                    "health"->setImageViewResource(R.id.iv_image, R.mipmap.health)
                                    "hiking"->setImageViewResource(R.id.iv_image, R.mipmap.hiking)
                                    "business"->setImageViewResource(R.id.iv_image, R.mipmap.business)
                                    "runner"->setImageViewResource(R.id.iv_image, R.mipmap.runner)
                                    "soccer"->setImageViewResource(R.id.iv_image, R.mipmap.soccer)
                                    "ticket"->setImageViewResource(R.id.iv_image, R.mipmap.ticket)
                                    "travel"->setImageViewResource(R.id.iv_image, R.mipmap.travel)
                                    "education"->setImageViewResource(R.id.iv_image, R.mipmap.education)
                                    "pumpkin"->setImageViewResource(R.id.iv_image, R.mipmap.pumpkin)
                                    "egg"->setImageViewResource(R.id.iv_image, R.mipmap.egg)
                                    "fly"->setImageViewResource(R.id.iv_image, R.mipmap.fly)
                                    "paw"->setImageViewResource(R.id.iv_image, R.mipmap.paw)
                                    "sun"->setImageViewResource(R.id.iv_image, R.mipmap.sun)
                                    "baby"->setImageViewResource(R.id.iv_image, R.mipmap.baby)
                                    "love"->setImageViewResource(R.id.iv_image, R.mipmap.love)
                                    "snow"->setImageViewResource(R.id.iv_image, R.mipmap.snow)
                                    "star"->setImageViewResource(R.id.iv_image, R.mipmap.star)
                                    "swim"->setImageViewResource(R.id.iv_image, R.mipmap.swim)
                                    "tree"->setImageViewResource(R.id.iv_image, R.mipmap.tree)
                                    "money"->setImageViewResource(R.id.iv_image, R.mipmap.money)
                                    "other"->setImageViewResource(R.id.iv_image, R.mipmap.other)
                                    "skull"->setImageViewResource(R.id.iv_image, R.mipmap.skull)
                                    "sport"->setImageViewResource(R.id.iv_image, R.mipmap.sport)
                                    "football"->setImageViewResource(R.id.iv_image, R.mipmap.football)
                                    "camping"->setImageViewResource(R.id.iv_image, R.mipmap.camping)
                                    "martini"->setImageViewResource(R.id.iv_image, R.mipmap.martini)
                                    "contest"->setImageViewResource(R.id.iv_image, R.mipmap.contest)
                                    "birthday"->setImageViewResource(R.id.iv_image, R.mipmap.birthday)
                                    "holiday"->setImageViewResource(R.id.iv_image, R.mipmap.holiday)
                                    "diamond"->setImageViewResource(R.id.iv_image, R.mipmap.diamond)
                                    "science"->setImageViewResource(R.id.iv_image, R.mipmap.science)
                                }
                                // The tint is applied only when a color string is stored. A string
                                // toColorInt cannot parse throws, and the catch below skips the
                                // widget.
                                if(imageColor != null && imageColor != ""){
                                    setInt(R.id.iv_image, "setColorFilter",imageColor.toColorInt())
                                }
                                // opacity is used as the dim layer's alpha and must be 0..255. The
                                // default 0 leaves the dim fully transparent. A past date keeps
                                // the fixed 125 set for its logo.
                                color=ColorUtils.setAlphaComponent(Color.BLACK,if(difference<0) 125 else opacity)
                            }else{
                                // With no date set, the widget shows the logo state with the same
                                // fixed 125 dim.
                                setViewVisibility(R.id.iv_difference, View.GONE);
                                setViewVisibility(R.id.iv_image_bg, View.GONE);
                                setViewVisibility(R.id.logo, View.VISIBLE);
                                setViewVisibility(R.id.iv_image, View.GONE);
                                color=ColorUtils.setAlphaComponent(Color.BLACK,125)
                            }
                            // Both branches set color, so the dim layer is written exactly once
                            // here. In the past-date case this repeats the value set earlier.
                            setInt(R.id.iv_dim, "setBackgroundColor",color)

                        }
                        // Replaces this widget's content with the views built above.
                        appWidgetManager.updateAppWidget(appWidgetId, views)
                    }
                } catch (e: Exception) {
                    // Any failure, such as a malformed date or color, leaves this widget showing
                    // its previous content while the loop moves on to the next id.
                    continue
                }

            }
        }
    }
    /**
     * Draws the text onto a transparent ARGB bitmap sized to its measured width. Text longer than
     * 24 characters that contains a space is split across two lines, and isCentered affects only
     * that two-line layout.
     */
    fun renderText(context: Context, text: String, font: String, textSizeDp: Float, isCentered: Boolean, color: String, shouldDim: Boolean): Bitmap {
        // Convert the text size to pixels

        val textSizeInPixels = toPixels(context, textSizeDp)

        val paint = Paint()
        // An unknown font name falls back to roboto, just like the explicit "roboto" entry.
        val typeface = when(font){
            "josefin" -> ResourcesCompat.getFont(context, R.font.josefin)
            "roboto" -> ResourcesCompat.getFont(context, R.font.roboto)
            "lilita" -> ResourcesCompat.getFont(context, R.font.lilita)
            "knicknack" -> ResourcesCompat.getFont(context, R.font.knicknack)
            "megrim" -> ResourcesCompat.getFont(context, R.font.megrim)
            "zen" -> ResourcesCompat.getFont(context, R.font.zen)
            "oleo" -> ResourcesCompat.getFont(context, R.font.oleo)
            "raleway" -> ResourcesCompat.getFont(context, R.font.raleway)
            "karantina" -> ResourcesCompat.getFont(context, R.font.karantina)
            "abril" -> ResourcesCompat.getFont(context, R.font.abril)
            "bebas" -> ResourcesCompat.getFont(context, R.font.bebas)
            "indie" -> ResourcesCompat.getFont(context, R.font.indie)
            "patua" -> ResourcesCompat.getFont(context, R.font.patua)
            "quite" -> ResourcesCompat.getFont(context, R.font.quite)
            "stardos" -> ResourcesCompat.getFont(context, R.font.stardos)
            "elmessiri" -> ResourcesCompat.getFont(context, R.font.elmessiri)
            "lobster" -> ResourcesCompat.getFont(context, R.font.lobster)
            "creepster" -> ResourcesCompat.getFont(context, R.font.creepster)
            "shadow" -> ResourcesCompat.getFont(context, R.font.shadow)
            "racing" -> ResourcesCompat.getFont(context, R.font.racing)
            "cinzel" -> ResourcesCompat.getFont(context, R.font.cinzel)
            "fenrir" -> ResourcesCompat.getFont(context, R.font.fenrir)
            "courage" -> ResourcesCompat.getFont(context, R.font.courage)
            "medium" -> ResourcesCompat.getFont(context, R.font.medium)
            else->ResourcesCompat.getFont(context, R.font.roboto);

        };
        paint.apply {
            isAntiAlias = true
            this.typeface = typeface
            // An empty color string draws white. Any other string must parse with toColorInt, or
            // the call throws to its caller.
            this.color = if(color == "" ) Color.WHITE else color.toColorInt()
            this.textSize = textSizeInPixels
        }
        var textWidth = 0F

        val bitmap: Bitmap;
        // Only strings over 24 characters are considered for wrapping. Shorter ones always render
        // on a single line.
        if(text.length>24){
            if(text.contains(' ')){
                // Split the words into two lines of roughly equal word count
                val list = text.split(" ");
                var i =0;
                var line1="";
                var line2="";
                list.forEach{
                    // The first count/2 words go to line1 and the rest to line2, so five words
                    // split into two and three. Splitting on single spaces means repeated spaces
                    // produce empty words.
                    if (i< list.count()/2){
                        if(line1 != "") line1+=" ${it}"
                        else line1= it
                    }else{
                        if(line2 != "") line2+=" $it"
                        else line2= it
                    }
                    i++
                }
                // The bitmap width comes from the line that measures wider in pixels with this
                // paint.
                textWidth = maxOf(paint.measureText(line1), paint.measureText(line2))
                val width =
                    textWidth.toInt()
                val height = ((textSizeInPixels / 0.75) * 2).toInt()
                bitmap = Bitmap.createBitmap(width, height + 10, Bitmap.Config.ARGB_8888)


                // Line1 is drawn with its baseline at one text size from the top, and line2 with
                // its baseline 5 px above the computed height.
                val canvas = Canvas(bitmap)

                // Draw the shorter line with centered alignment

                if(isCentered) {
                    // The line with more characters is drawn at x = 0, and only then is the
                    // alignment switched to CENTER. That way just the other line is centered on
                    // the bitmap's midpoint.
                    if(line1.length >= line2.length) {
                        canvas.drawText(line1, 0F, textSizeInPixels, paint)
                        paint.textAlign = Paint.Align.CENTER
                        val x = (canvas.width / 2).toFloat()
                        canvas.drawText(line2, x, height-5F, paint)
                    }
                    else{
                        canvas.drawText(line2, 0F, height-5F, paint)
                        paint.textAlign = Paint.Align.CENTER
                        val x = (canvas.width / 2).toFloat()
                        canvas.drawText(line1, x, textSizeInPixels, paint)
                    }
                }
                else{
                    // Without centering, both lines start at the left edge.
                    canvas.drawText(line1, 0F, textSizeInPixels, paint)
                    canvas.drawText(line2, 0F, height-5F, paint)
                }
            }
            else{
                // A long string with no space cannot be split, so it renders as one wide line
                // using the same sizing as the short-text path.
                val width =
                    paint.measureText(text).toInt()
                val height = textSizeInPixels.toInt()
                // Bitmap.createBitmap rejects a zero dimension, so an empty string measuring 0 px
                // wide becomes a 1 px bitmap.
                val minWidth = if (width == 0) 1 else width
                val minHeight = if (height == 0) 1 else height
                bitmap = Bitmap.createBitmap(minWidth, minHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // The baseline sits 15 px above the bottom edge, so a 72 px text size puts it at
                // 57.
                canvas.drawText(text, 0F, textSizeInPixels-15F, paint)
            }

        }
        else{
            // Short text is always a single line, with a bitmap exactly as wide as the measured
            // text and one text size tall.
            val width =
                paint.measureText(text).toInt()
            val height = textSizeInPixels.toInt()
            val minWidth = if (width == 0) 1 else width
            val minHeight = if (height == 0) 1 else height
            bitmap = Bitmap.createBitmap(minWidth, minHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawText(text, 0F, textSizeInPixels-15F, paint)
        };

        return bitmap
    }
}
