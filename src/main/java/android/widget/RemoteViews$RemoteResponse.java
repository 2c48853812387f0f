/*
 * Declares native static factories making a response from a fill-in Intent or a PendingIntent; the
 * throwing static block stops any run-time use.
 */
package android.widget;

import android.app.PendingIntent;
import android.content.Intent;

public class RemoteViews$RemoteResponse {
    // Stub class; loading it always fails.
    static {
        if (true) {
            throw new NoClassDefFoundError();
        }
    }

    public native static RemoteViews$RemoteResponse fromFillInIntent(Intent intent);

    public native static RemoteViews$RemoteResponse fromPendingIntent(PendingIntent pendingIntent);

}
