/*
 * Receives broadcasts and does nothing with any of them.
 */
package com.mivorio.dev665279.app978709;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
