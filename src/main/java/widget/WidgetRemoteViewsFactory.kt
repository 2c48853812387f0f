/*
 * Builds the list widget's rows from the "events" JSON text in HomeWidgetPreferences, one row per
 * array entry, in stored order. onDataSetChanged parses that text into the events cache, and
 * getCount and getViewAt only read the cache, so the host must call it before asking for rows and
 * again after the text changes. Each row gets a day-count label, the colours stored under this
 * widget's id, and its index as a fill-in extra for the list's click template.
 */
package widget

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import androidx.core.graphics.ColorUtils
import com.fenlevik.days_to.R
import org.json.JSONArray
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import widgetitem.EXTRA_ITEM

/**
 * Fills the list widget with the app's events: HomeWidgetPreferences "events" holds a JSON array
 * of objects with "eventTitle" and "date" (yyyyMMdd), in the order to show.
 */
class WidgetRemoteViewsFactory(
    private val context: Context,
    intent: Intent,
    private val widgetId: Int
) : RemoteViewsService.RemoteViewsFactory {

    private val widgetData = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
    /**
     * Empty until onDataSetChanged first runs, so getCount is 0 before then.
     */
    private var events: List<Pair<String, LocalDate>> = emptyList()

    override fun onCreate() {}

    override fun onDataSetChanged() {
        events = try {
            val array = JSONArray(widgetData.getString("events", "[]"))
            // A missing field, an entry that is not an object, or a date not in yyyyMMdd throws,
            // so one bad entry empties the whole list rather than dropping only its row.
            List(array.length()) { i ->
                val event = array.getJSONObject(i)
                event.getString("eventTitle") to
                    LocalDate.parse(event.getString("date"), DateTimeFormatter.BASIC_ISO_DATE)
            }
        } catch (e: Exception) {
            // A malformed value shows as no events, so the empty view is seen
            emptyList()
        }
    }

    override fun onDestroy() {}

    override fun getCount(): Int = events.size

    override fun getViewAt(position: Int): RemoteViews {
        val (title, date) = events[position]
        // Labelled as the other widgets label their count; a past event shows none
        val days = LocalDate.now().until(date, ChronoUnit.DAYS)
        // Example: an event two days ahead gives days 2 and "2 Days To", and tomorrow takes the
        // singular label; until counts whole days, so yesterday gives -1 and an empty label.
        val label = when {
            days == 1L -> "$days " + widgetData.getString("day_to_lang", "Day To")
            days == 0L -> widgetData.getString("today_lang", "TODAY")
            days < 0 -> ""
            else -> "$days " + widgetData.getString("days_to_lang", "Days To")
        }
        // Keys carry the widget id, so widget 1 reads "1backgroundColor"; the empty default keeps
        // the layout's own colours.
        val backgroundColor = widgetData.getString("${widgetId}backgroundColor", "")
        val color = widgetData.getString("${widgetId}primaryColor", "")
        // Used as the alpha byte, 0 to 255: 200 with "#102030" gives argb(200, 16, 32, 48).
        val opacity = widgetData.getInt("${widgetId}opacity", 1)
        return RemoteViews(context.packageName, R.layout.widget_list_item).apply {
            setTextViewText(R.id.item_title, title)
            setTextViewText(R.id.item_days, label)
            if (backgroundColor != "") {
                setInt(R.id.list_item_root, "setBackgroundColor",
                    ColorUtils.setAlphaComponent(Color.parseColor(backgroundColor), opacity))
            }
            if (color != "") {
                setTextColor(R.id.item_title, Color.parseColor(color))
                setTextColor(R.id.item_days, Color.parseColor(color))
            }
            // Completes the list's pending intent template into the toggle broadcast
            setOnClickFillInIntent(R.id.list_item_root, Intent().putExtra(EXTRA_ITEM, position))
        }
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    /**
     * Ids are positions, so an id follows a row's place in the array, not its event.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun hasStableIds(): Boolean = true
}
