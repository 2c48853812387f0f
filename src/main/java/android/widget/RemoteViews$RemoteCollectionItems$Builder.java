/*
 * Declares, without bodies, a chained builder for remote collection items: items keyed by a long
 * id, a stable-id flag and a view-type count, then build. The throwing static block stops any
 * run-time use.
 */
package android.widget;

public final class RemoteViews$RemoteCollectionItems$Builder {
    // Stub class; loading it always fails.
    static {
        if (true) {
            throw new NoClassDefFoundError();
        }
    }

    public native RemoteViews$RemoteCollectionItems$Builder addItem(long id, RemoteViews remoteViews);

    public native RemoteViews.RemoteCollectionItems build();

    public native RemoteViews$RemoteCollectionItems$Builder setHasStableIds(boolean hasStableIds);

    public native RemoteViews$RemoteCollectionItems$Builder setViewTypeCount(int viewTypeCount);

}
