/*
 * Helpers shared by the widget tests. app, widgetData and widgets are getters, read on each use,
 * so each test reaches its own Robolectric application, its HomeWidgetPreferences and its
 * AppWidgetManager shadow. awaitWidget polls for a drawn view, tap and openedActivity report the
 * activity that a click started, and listRows, row and fillFrom do the host's part for the list
 * widget.
 */
package com.fenlevik.days_to

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppWidgetManager
import java.time.LocalDate
import java.time.format.DateTimeFormatter

val app: Application get() = RuntimeEnvironment.getApplication()

val widgetData get() = app.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

val widgets: ShadowAppWidgetManager get() = shadowOf(AppWidgetManager.getInstance(app))

/** A date [days] from today as the app stores it, yyyyMMdd. */
fun dateIn(days: Long): String = LocalDate.now().plusDays(days).format(DateTimeFormatter.BASIC_ISO_DATE)

/** The providers draw off the main thread, then post to it: runs the main looper until [done]. */
fun awaitWidget(id: Int, done: (View) -> Boolean): View {
    // Up to ten seconds: each round runs the main looper's queued work and checks the view, fails
    // once past the deadline, and sleeps 20 ms so background drawing can go on.
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        // Null until the widget has been drawn once.
        val view: View? = widgets.getViewFor(id)
        if (view != null && done(view)) return view
        assertTrue("widget $id was not drawn in time", System.currentTimeMillis() < deadline)
        Thread.sleep(20)
    }
}

fun View.image(id: Int): ImageView = findViewById(id)!!

/**
 * INVISIBLE and GONE both give false; a missing id throws.
 */
fun View.shown(id: Int): Boolean = findViewById<View>(id)!!.visibility == View.VISIBLE

/**
 * Null when there is no drawable; a drawable of another type throws ClassCastException.
 */
fun View.bitmap(id: Int): Bitmap? = (image(id).drawable as BitmapDrawable?)?.bitmap

/** Taps the view as a user does and returns the activity intent it started. */
fun View.tap(id: Int): Intent {
    findViewById<View>(id)!!.performClick()
    return openedActivity()
}

fun openedActivity(): Intent {
    shadowOf(Looper.getMainLooper()).idle()
    // nextStartedActivity takes the intent off the queue, so each call returns the next start, or
    // null if there is none.
    return shadowOf(app).nextStartedActivity
}

/** The list widget's rows as Android's host gets them: from the service that the widget names. */
fun listRows(id: Int): RemoteViewsService.RemoteViewsFactory =
    Robolectric.setupService(MyWidgetRemoteViewsService::class.java)
        .onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        .apply { onCreate(); onDataSetChanged() }

/**
 * Without this flag, applying the row ignores its fill-in click intent, so a tap on the row would
 * do nothing.
 */
fun RemoteViewsService.RemoteViewsFactory.row(position: Int, parent: ViewGroup): View =
    getViewAt(position).also { it.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(app, parent)

/** The host's adapter for the list: Robolectric binds no RemoteViewsService itself. */
fun ListView.fillFrom(rows: RemoteViewsService.RemoteViewsFactory) {
    adapter = object : BaseAdapter() {
        override fun getCount() = rows.count
        // The position itself stands for the item; only the factory's rows are used.
        override fun getItem(position: Int) = position
        override fun getItemId(position: Int) = rows.getItemId(position)
        override fun getView(position: Int, convertView: View?, parent: ViewGroup) = rows.row(position, parent)
    }
}
