/*
 * Restarts the LoadNewBook service when any broadcast reaches this receiver, but only on versions
 * before API 26; newer versions ignore the broadcast.
 */
package com.draritro.ardiscatalog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BootcompleteReseiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(new Intent(context.getApplicationContext(), LoadNewBook.class));
        }
    }
}
