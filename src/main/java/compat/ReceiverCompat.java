/*
 * Wraps Context.registerReceiver so that every receiver is registered with RECEIVER_NOT_EXPORTED.
 */
package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class ReceiverCompat {
    private ReceiverCompat() {
    }

    // API 33+: the permission reply is this app's own PendingIntent and attach/detach come from the
    // system, so the receiver is not exported.
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // Returns the current sticky Intent that matches filter, or null when there is none, as
        // Context.registerReceiver does.
        return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
