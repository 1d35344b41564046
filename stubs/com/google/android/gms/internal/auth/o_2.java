// Stand-in for AndroidX core's ContextCompat/ActivityCompat permission calls; hands both on to the platform.
package com.google.android.gms.internal.auth;

import android.app.Activity;
import android.content.Context;

public final class o_2 {
    public static int j(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void P(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
