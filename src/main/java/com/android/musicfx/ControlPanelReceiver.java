package com.android.musicfx;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Tells the Square Sound screen of the audio output as it is now.
 */
public class ControlPanelReceiver {

    public static final String ACTION_HEADSET_PLUG = "com.android.musicfx.headset_plug";

    // state 2: Bluetooth audio connected, 0: not; the screen asks AudioManager for a wired headset.
    public static void monitorEffectState(Context context, boolean flag) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Intent intent = new Intent(ACTION_HEADSET_PLUG);
        intent.putExtra("state", am.isBluetoothA2dpOn() ? 2 : 0);
        context.sendBroadcast(intent);
    }
}
