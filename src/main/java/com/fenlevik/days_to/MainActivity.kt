// Stand-in for the app's own screens, a separate UI that is not in this code: the widgets open
// this activity with their homeWidgetExample:// uri, and it has no screen or logic of its own.
package com.fenlevik.days_to

import android.app.Activity

/**
 * The tests check only the class name and uri of the intents that start it.
 */
class MainActivity : Activity()
