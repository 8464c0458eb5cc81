/*
 * Broadcast receiver that brings MainActivity to the foreground when the screen turns on or the
 * user unlocks, as long as the "lock" preference is true. The preference is reread on every
 * broadcast, so clearing it stops relaunches even while the receiver is still registered.
 */
package com.solvotra.fingerprint.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class Unlocker extends BroadcastReceiver {

    public Unlocker() {

    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        SharedPreferences prefs = context.getSharedPreferences("fingerprint", Context.MODE_PRIVATE);
        if (prefs.getBoolean("lock", false)) {
            // For screen-on, CLEAR_TOP and BROUGHT_TO_FRONT reuse a running instance; user-present
            // only starts the activity. NEW_TASK is required because a receiver's context is not
            // an Activity.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                context.startActivity(new Intent(context, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                context.startActivity(new Intent(context, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }

    }
}
