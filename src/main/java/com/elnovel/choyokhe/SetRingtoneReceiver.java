/*
 * Turns the ringtone service's result broadcasts into long toasts on the activity, naming the kind
 * of sound that was set or could not be set. The kind comes from the RINGTONE_TYPE extra, which
 * counts as a ringtone when absent, and the activity turns it into words before either message is
 * built.
 */
package com.elnovel.choyokhe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.widget.Toast;

/**
 * Registered in onStart and unregistered in onStop for the ringtone service's RINGTONE_SET and
 * ERROR actions.
 */
public class SetRingtoneReceiver extends BroadcastReceiver {
    final Audio62994 audio;
    
    public SetRingtoneReceiver(Audio62994 audio) {
        this.audio = audio;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String type = audio.ringtoneTypeName(intent.getIntExtra(
            "com.elnovel.choyokhe.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        if ("com.elnovel.choyokhe.SetRingtoneService.RINGTONE_SET".equals(action)) {
            String text = audio.getString(R.string.sound_set, type);
            // The type name may open the message, so its first character is upper-cased and the
            // rest kept as it is.
            Toast.makeText(audio, text.substring(0, 1).toUpperCase() + text.substring(1),
                Toast.LENGTH_LONG).show();
        }
        else if ("com.elnovel.choyokhe.SetRingtoneService.ERROR".equals(action)) {
            Toast.makeText(audio, audio.getString(R.string.unable_to_set_sound, type),
                Toast.LENGTH_LONG).show();
        }
    }
}
