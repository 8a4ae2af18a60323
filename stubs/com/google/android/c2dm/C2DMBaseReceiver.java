/*
 * Stand-in for Google's C2DM client side (the push service can't be had here): it sends the
 * registration request to the push service and, registered in the manifest, takes the service's
 * REGISTRATION reply and keeps its registration id as the device token.
 */
package com.google.android.c2dm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class C2DMBaseReceiver extends BroadcastReceiver {
    public static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
    public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    public static String deviceToken;

    // C2DM needs Android 2.2 (API 8) or later.
    public static boolean isC2DMEnabled() {
        return Build.VERSION.SDK_INT >= 8;
    }

    public static void registerC2DM(Context context, String senderId) {
        Intent intent = new Intent(REGISTER);
        intent.setPackage("com.google.android.gsf");
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        intent.putExtra("sender", senderId);
        context.startService(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String registrationId = intent.getStringExtra("registration_id");
        if (REGISTRATION.equals(intent.getAction()) && registrationId != null) {
            deviceToken = registrationId;
        }
    }
}
