package com.elnovel.choyokhe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart and unregistered in onStop for the ringtone service's RINGTONE_SET and
 * ERROR actions.
 */
public class Audio62994$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio62994 audio;
    
    public Audio62994$SetRingtoneReceiver(Audio62994 audio) {
        this.audio = audio;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.elnovel.choyokhe.SetRingtoneService.RINGTONE_SET".equals(action)) {
        }
        else if ("com.elnovel.choyokhe.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
