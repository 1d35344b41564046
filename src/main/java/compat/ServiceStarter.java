/*
 * Starts a service as a foreground service; startForegroundService needs API 26 or later.
 */
package compat;

import android.content.Context;
import android.content.Intent;

public final class ServiceStarter {
    public static void startForeground(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
