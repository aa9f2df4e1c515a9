/*
 * Stores each player's effect switches as booleans in a SharedPreferences file named by the
 * player's package, and drives the matching AudioEffect objects on that player's audio session.
 * setParameterBoolean saves the flag first, then asks getEffect for the session's effect and turns
 * it on or off. getEffect makes each effect on first request and caches it in the static
 * per-session map, so later calls for the same session and key reach the same object. Human voice
 * and the equalizer resolve to one shared Equalizer, which setEQ also switches without saving
 * anything.
 */
package com.android.musicfx;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.util.Log;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each player's effect state in its prefs and switches the matching
 * audio effect on the player's audio session.
 */
public class ControlPanelEffect {

    private static final String TAG = "MusicFXControlPanelEffect";

    /**
     * Suffixes joined to a player's package: the tests name the screen's own prefs file with the
     * first and build its key names from the second.
     */
    public static final String SquareSoundParameter = "_square_sound_parameter";
    public static final String SquareSoundKey = "_square_sound_key";

    /**
     * Each constant's name is also its pref key; only the four effect keys and humanvoice_enabled
     * lead to an AudioEffect in getEffect.
     */
    public enum Key {
        original_enabled, bassboost_enabled, env_enabled, effect3d_enabled, humanvoice_enabled, eq_back, global_enabled
    }

    // Human voice raises the equalizer bands whose centre lies in the voice range.
    private static final int VOICE_LOW_MILLIHERTZ = 300000;
    /**
     * With VOICE_LOW_MILLIHERTZ these are bounds in millihertz, the unit getCenterFreq returns:
     * 300 Hz up to 4 kHz, both ends included by the check in setParameterBoolean.
     */
    private static final int VOICE_HIGH_MILLIHERTZ = 4000000;
    /**
     * 600 millibel is a 6 dB boost.
     */
    private static final short VOICE_LEVEL_MILLIBEL = 600;
    /**
     * 1000 is the top of the 0 to 1000 strength range of BassBoost and Virtualizer.
     */
    private static final short FULL_STRENGTH = 1000;

    // The effects made for each audio session; human voice and the equalizer share one Equalizer.
    private static final Map<Integer, Map<Key, AudioEffect>> mSessionEffects = new HashMap<>();

    /**
     * Adds only keys the player's prefs lack, so stored choices survive: original_enabled starts
     * true and every other key false.
     */
    public static void initEffectsPreferences(Context context, String packageName, int audioSession) {
        SharedPreferences prefs = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (Key key : Key.values()) {
            if (!prefs.contains(key.toString())) {
                editor.putBoolean(key.toString(), key == Key.original_enabled);
            }
        }
        editor.commit();
    }

    /**
     * The flag is saved before the effect lookup, so keys with no effect behind them
     * (original_enabled, eq_back) are still stored and then return early.
     */
    public static void setParameterBoolean(Context context, String packageName, int audioSession, Key key, int arg, boolean enabled) {
        Log.d(TAG, "setParameterBoolean " + packageName + " session = " + audioSession + " " + key + " = " + enabled);
        context.getSharedPreferences(packageName, Context.MODE_PRIVATE).edit().putBoolean(key.toString(), enabled).commit();
        AudioEffect effect = getEffect(audioSession, key);
        if (effect == null) {
            return;
        }
        // Band levels are set only when enabling; turning human voice off leaves them as they are.
        // Example: a band centred at 1 kHz (1000000 mHz) gets 600, one at 60 Hz (60000 mHz) gets
        // 0.
        if (enabled && key == Key.humanvoice_enabled) {
            Equalizer equalizer = (Equalizer) effect;
            for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
                int centre = equalizer.getCenterFreq(band);
                boolean voice = centre >= VOICE_LOW_MILLIHERTZ && centre <= VOICE_HIGH_MILLIHERTZ;
                equalizer.setBandLevel(band, voice ? VOICE_LEVEL_MILLIBEL : 0);
            }
        }
        effect.setEnabled(enabled);
    }

    /**
     * Switches the session's shared Equalizer and saves nothing; the lookup for global_enabled
     * never gives null, as it makes the Equalizer when the session has none.
     */
    public static void setEQ(String packageName, int audioSession, boolean enabled) {
        Log.d(TAG, "setEQ " + packageName + " session = " + audioSession + " enabled = " + enabled);
        getEffect(audioSession, Key.global_enabled).setEnabled(enabled);
    }

    /**
     * Package-private so the tests can read the same cached objects. Human voice is mapped onto
     * global_enabled before the lookup, so both share one Equalizer; a new effect is made with
     * priority 0 and set up once (bass and virtualizer at full strength, reverb at the large-hall
     * preset), and nothing here removes it from the map.
     */
    static AudioEffect getEffect(int audioSession, Key key) {
        Map<Key, AudioEffect> effects = mSessionEffects.computeIfAbsent(audioSession, s -> new EnumMap<>(Key.class));
        if (key == Key.humanvoice_enabled) {
            key = Key.global_enabled;
        }
        AudioEffect effect = effects.get(key);
        if (effect == null) {
            switch (key) {
                case bassboost_enabled:
                    BassBoost bassBoost = new BassBoost(0, audioSession);
                    bassBoost.setStrength(FULL_STRENGTH);
                    effect = bassBoost;
                    break;
                case env_enabled:
                    PresetReverb reverb = new PresetReverb(0, audioSession);
                    reverb.setPreset(PresetReverb.PRESET_LARGEHALL);
                    effect = reverb;
                    break;
                case effect3d_enabled:
                    Virtualizer virtualizer = new Virtualizer(0, audioSession);
                    virtualizer.setStrength(FULL_STRENGTH);
                    effect = virtualizer;
                    break;
                case global_enabled:
                    effect = new Equalizer(0, audioSession);
                    break;
                // original_enabled and eq_back have no effect: null is returned and nothing is
                // cached, so each call asks again.
                default:
                    return null;
            }
            effects.put(key, effect);
        }
        return effect;
    }
}
