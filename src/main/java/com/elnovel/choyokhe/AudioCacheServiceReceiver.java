/*
 * A broadcast receiver whose onReceive ignores every intent it gets.
 */
package com.elnovel.choyokhe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio62994 audio;
    
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
