package widgetitem

// The extra that carries a tapped row's index from the list widget to AppWidgetProviderList.
const val EXTRA_ITEM = "com.fenlevik.days_to.EXTRA_ITEM"
