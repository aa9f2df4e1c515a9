/*
 * A runnable demonstration rather than a check: it plays a music player's part with a fixed
 * session, first without a headset, then with a wired one plugged in, and taps Bass. It prints the
 * tag text at each stage, the chosen label with its highlight, and whether the session's bass
 * boost ended up on.
 */
package com.android.musicfx;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: does a music player's part with Robolectric as the host. It opens the
 * Square Sound screen for a result with its audio session, plugs a wired headset in,
 * touches Bass and prints what the screen shows. Run: mvn test -Dtest=SquareSoundStart
 */
@RunWith(RobolectricTestRunner.class)
public class SquareSoundStart {

    private static final String PLAYER = "com.example.player";
    private static final int SESSION = 42;

    @Test
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SquareSoundActivity.class)
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, SESSION)
                .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, PLAYER);
        ActivityController<SquareSoundActivity> controller = Robolectric.buildActivity(SquareSoundActivity.class, intent);
        shadowOf(controller.get()).setCallingPackage(PLAYER);
        // Opened with no headset, so the first line prints the disabled tag.
        SquareSoundActivity screen = controller.setup().get();
        TextView tag = screen.findViewById(R.id.string_tag);
        System.out.println("Without headset: " + tag.getText());

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        // The play-state broadcast makes the screen read the wired headset from AudioManager
        // again; idling a second delivers it.
        app.sendBroadcast(new Intent("com.android.music.playstatechanged"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("Headset plugged: " + tag.getText());

        screen.findViewById(R.id.button_bass).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // 300 ms covers the 200 ms the screen waits before applying the tapped effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TextView chosen = screen.findViewById(R.id.bass_textview1);
        System.out.println("Chosen effect: " + chosen.getText() + " (highlighted: " + screen.findViewById(R.id.button_bass).isActivated() + ")");
        // getEffect returns the BassBoost cached for this session, the one the screen switched on.
        System.out.println("Bass boost enabled on session " + SESSION + ": "
                + ControlPanelEffect.getEffect(SESSION, ControlPanelEffect.Key.bassboost_enabled).getEnabled());
    }
}
